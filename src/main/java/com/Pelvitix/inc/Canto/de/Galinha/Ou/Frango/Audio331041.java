/*
 * Runs one audio playlist screen. It lists the tracks in a RecyclerView, binds to AudioService for
 * playback and to AudioCacheService for downloaded copies, and mirrors service state into the play
 * and pause buttons, the seek bar, the time labels and the title. The playlist is built at once
 * from resource arrays, or, when expandable, loaded or expanded by Audio331041_PlaylistManager,
 * whose broadcasts reach PlaylistManagerReceiver and replace the playlist field. Shuffle and
 * repeat choices persist in a private preferences file and are read back through
 * getSavedShuffleMode and getSavedRepeatMode. Service bindings and receivers are set up in onStart
 * and torn down in onStop, so most handlers test audioService for null first. A per-track context
 * menu sets sounds after permission steps, shares text, manages downloads and opens a track-info
 * dialog filled by background tasks.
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

public class Audio331041
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean sDefaultEnabled = true;
    /**
     * Static, so every instance of this activity shares it; isParentReachable asks it whether the
     * parent screen can be reached.
     */
    private static AndromoActivity.NavigationHelper sNavHelper = new AndromoActivity.NavigationHelper();
    private ImageButton mPlayButton, mPauseButton;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    private MenuItem refreshMenuItem;
    /**
     * needsRefresh is true only on a fresh start with no saved bundle, and asks the first service
     * connection or refreshList to prepare track 0 once. startProgressWhenReady remembers a
     * spinner request made before the options menu existed. needRefreshAction keeps the refresh
     * menu item. playlistExpandable marks a playlist that comes through the playlist manager.
     */
    private boolean needsRefresh, startProgressWhenReady, needRefreshAction, playlistExpandable, retainingConfig;
    /**
     * Playlist shown in the list. It can be swapped for the service's own instance when the two
     * match, or for the manager's current playlist when a load or expansion finishes, so code must
     * not hold an old reference across those events.
     */
    private Playlist playlist;
    private PlaylistLoadTask loadTask;
    private SeekBar seekBar;
    private TextView currentTimeView, totalTimeView, titleView;
    /**
     * Track-info dialog state lives in plain fields so that onSaveInstanceState can store it and
     * onCreate can restore it after a configuration change.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * Item whose info is being fetched. It is non-null only while a fetch is pending;
     * onSaveInstanceState stores it, and a restored non-null value makes onCreate load the
     * playlist with a max age of 0 instead of 24 hours.
     */
    AudioItem trackInfoItem;
    TrackInfoTask trackInfoTask;
    /**
     * Read by isNewHtml: a live-stream item whose uri equals this value opens the info dialog
     * without a new fetch. Marked volatile so a write from a worker thread is seen by the UI
     * thread.
     */
    volatile String lastBadHtml;
    /**
     * serviceBinding keeps onStart from issuing a second bind while one is already in flight;
     * onStop clears both flags together after unbinding.
     */
    private boolean serviceBound = false, serviceBinding = false;
    private AudioService audioService;
    private AudioCacheService cacheService = null;
    private String statusText;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private boolean shareMenuEnabled = false, shareAvailable = false;
    private boolean blinkVisible = false;
    private boolean ringtoneMenuEnabled = true, notificationMenuEnabled = true, alarmMenuEnabled = true;
    private boolean cacheBound = false;
    /**
     * While a permission dialog or the system write-settings screen is open these keep the request
     * code (1 ringtone, 2 notification, 3 alarm) and the value passed as type, which the context
     * menu fills with the row index. -1 in both means nothing is pending.
     */
    private int pendingRequestCode = -1, pendingRingtoneType = -1;
    /**
     * -1 until onCreate reads the app id; the share fallback text passes it to AppInfo.getAppName.
     */
    private int themeId = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Created when the activity object is built on the main thread, so runnables posted to it run
     * on the UI thread, where dialogs can be shown and removed.
     */
    private final Handler uiHandler = new Handler();
    private int displayRotation = -1;
    /**
     * Starting tints; applyThemeColors replaces accentColor and iconTintColor from the toolbar
     * theme or a palette colour, and toolbarColor is set only by onToolbarSwatchReady.
     */
    private int accentColor = 0xdfffffff, toolbarColor, iconTintColor = 0xdfffffff;
    /**
     * Inflated once in onCreateDialog for id 2 and reused by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Connection for the playback service. onStart binds with it, as does playTrack when the bound
     * flag is off.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        // Takes the service from the binder's reference, then reconciles playlists: an empty
        // service receives this screen's playlist without autoplay, while a matching service
        // playlist replaces ours so both sides share one instance and the adapter draws the
        // service's current index.
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();
            // A service that is already paused gets the blinking time display at once, since no
            // STATE_CHANGED broadcast will arrive for a state that already holds.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                Playlist p = audioService.getPlaylist();
                // Null or empty service playlist: hand ours over, rewind the start position to 0
                // and keep the service from playing on its own.
                if (p == null || p.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(p))
                {
                    // playlists match, so use the service playlist
                    playlist = p;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    // The adapter is pointed at the shared instance so that row highlighting
                    // follows the service's index changes.
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.setPlaylist(p);
                    }
                }

                // first start of the activity, so prepare the first track
                if (needsRefresh)
                {
                    // playTrack(0) runs when the service is stopped, or when it is paused on a
                    // different playlist. A service paused on this same playlist is left alone so
                    // its position survives. Example: paused on a matching list gives needToPlay
                    // true, so the condition is false and nothing starts.
                    boolean needToPlay = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !needToPlay))
                    {
                        playTrack(0);
                    }
                    // Cleared only inside the playlist branch; when the playlist is still null
                    // here, refreshList repeats this check after the playlist arrives.
                    needsRefresh = false;
                }
            }

            // The indicators read saved preferences, so they are correct even before any playlist
            // exists.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its old reference, so the null checks
        // elsewhere do not catch a disconnected service.
        public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };
    /**
     * Connection for the cache service; it is stored in cacheService and cacheBound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // As soon as the cache service connects it is asked to queue a save of its records to
            // this screen's data file.
            cacheService.queueSave("Audio331041_cache.dat");
        }

        // loadTask is dropped together with the cache binding.
        public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            loadTask = null;
        }
    };
    // toggles the current time text on and off while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable()
    {
        // Each tick applies blinkVisible and then flips it, so consecutive ticks alternate VISIBLE
        // and INVISIBLE. Nothing happens until currentTimeView has been looked up by
        // setCurrentTimeText.
        public final void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Background pass that brings the cache service's per-item records in line with the files on
     * disk and with current playback. doInBackground returns Boolean true when any record changed,
     * and onPostExecute then redraws the list. It reaches its owning screen through the activity
     * field, not through the outer instance.
     */
    final class CacheSyncTask extends AsyncTask
    {
        /**
         * The screen whose playlist, services and cache checks the pass reads; every access in
         * doInBackground goes through it.
         */
        Audio331041 activity;

        /**
         * Two modes: with a playback service it fixes cached flags, queues waiting downloads and
         * sets the status of the active item; without one it only fixes cached flags. Each item is
         * looked up by its uri as the cache key.
         */
        protected final Object doInBackground(Object[] objArr)
        {
            Boolean b = new Boolean(false);

            if (activity.playlist != null && activity.cacheService != null)
            {

                // c is whether caching is enabled at all, d whether queued items may download on
                // their own; both are read once per pass.
                boolean c = CacheSettings.isCacheEnabled();
                boolean d = CacheSettings.isAutoDownloadEnabled();
                // Placeholder active item; it is replaced by the service's current item only when
                // the service plays this same playlist.
                AudioItem activeItem = AudioItem.empty();

                if (activity.audioService != null)
                {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());


                    if (samePlaylist)
                    {
                        activeItem = activity.audioService.getCurrentItem();
                    }

                    int count = activity.playlist.size();

                    // The loop tests isCancelled on every item, so the cancel(true) in onStop ends
                    // the pass early.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item;

                        item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            boolean active = false;

                            // An item counts as active only when it matches the service's current
                            // item and both lists are the same; the same track in another playlist
                            // is not active.
                            if (item.isSameAs(activeItem) && samePlaylist)
                            {
                                active = true;
                            }

                            if (activity.cacheService.isKnown(path))
                            {

                                CacheItem ci = activity.cacheService.getItem(path);

                                // A record marked cached is downgraded when caching is off or its
                                // file is gone. Example: c is true but the file was deleted, so
                                // isCachedFileAvailable is false, the condition holds, and
                                // setCached(path, false) runs.
                                if (ci.cached && !(c && activity.isCachedFileAvailable(path)))
                                {
                                    activity.cacheService.setCached(path, false);
                                    b = new Boolean(true);
                                }

                                CacheItem.CacheState state = ci.state;
                                // if auto-download is enabled, check for any requested downloads that should now be queued
                                if (d && state == CacheItem.CacheState.QUEUED)
                                {
                                    // Only cacheable, non-live items go to the download queue; the
                                    // two false flags match the download-only menu action.
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                    {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && !(active))
                                {
                                    // not the active item, so mark it as stopped
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    b = new Boolean(true);
                                }
                            }

                            // Only the active item gets a live status, and only while the service
                            // plays or is paused; a stopped service leaves the record as it is.
                            if (active)
                            {

                                // isStreaming picks between STREAMING and PLAYING, so the row can
                                // tell a network stream from a local or cached play.
                                if (activity.audioService.isPlaying())
                                {
                                    // update a playing track
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    }
                                    else
                                    {
                                        activity.cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    }
                                    b = new Boolean(true);
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    // update a paused track
                                    activity.cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    b = new Boolean(true);
                                }
                            } // end if item is currently active
                        }   // end if item is not null
                    }   // end for each item
                }   // end if audioService is bound
                else
                {
                    // audioService is not bound, so just check which items are marked as cached but don't have valid cache files
                    int count = activity.playlist.size();

                    // Same cancellation check as above; this loop only repairs cached flags.
                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String path = item.uri;
                            if (activity.cacheService.isKnown(path))
                            {
                                CacheItem ci = activity.cacheService.getItem(path);
                                // Same rule as in the bound branch: a cached flag needs caching
                                // enabled and the file present.
                                if (ci.cached && !(c && activity.isCachedFileAvailable(path)))
                                {
                                    activity.cacheService.setCached(path, false);
                                    b = new Boolean(true);
                                }
                            }
                        }
                    }   // end for each item

                }
            } // end if playlist is not null
            else
            {
                if (activity.playlist != null)
                {
                    AudioCacheService service = activity.cacheService;
                }
            }

            // Always a Boolean, which the cast in onPostExecute depends on.
            return b;
        }

        /**
         * No cleanup: a cancelled pass keeps any record changes it already made, and onPostExecute
         * is not called for it.
         */
        protected final void onCancelled()
        {
        }

        /**
         * Runs on the UI thread; the list is redrawn only when the pass was not cancelled and at
         * least one record changed.
         */
        protected final void onPostExecute(Object obj)
        {
            Boolean result = (Boolean) obj;
            if (!isCancelled() && result.booleanValue())
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Its onReceive body is empty, so any intent delivered to it has no effect.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Turns playback broadcasts into UI updates. Every broadcast is dropped unless the service is
     * playing this screen's playlist, so another playlist's playback never moves these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // This filter comes before the action test, so error, position and text broadcasts for
            // a different playlist are dropped as well.
            if (!isPlayingCurrentPlaylist())
            {
                return;
            }

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action))
            {
                String sState = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to hold the exact name of a constant; a missing or
                // unknown name throws.
                AudioService.PlaybackState aps = AudioService.PlaybackState.valueOf(sState);
                switch (aps)
                {
                    // Preparing counts as playing for the buttons, so pause shows while the next
                    // track loads; the bar and time are reset to zero and the title is taken from
                    // the service.
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // The title is blanked unless it already shows the no-track text, so a stopped
                    // player keeps that text rather than an empty title.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    // updateSeekBar also starts the one-second poller, which keeps the bar moving
                    // while playing.
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused: play comes back and the current time starts blinking until the next
                    // Preparing, Stopped or Playing state.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                } // end switch

                // Every state change redraws the rows so the per-row state follows the service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action))
            {
                // Position broadcasts move the bar directly; a missing extra reads as 0, which
                // shows as the start of the track.
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String track = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the no-track string. A non-empty text is blanked
                // while the service is stopped, unless the no-track text is already showing.
                if (track == null || track.length() == 0)
                {
                    track = getString(R.string.no_track);
                }
                else if (audioService != null)
                {
                    // while stopped, clear the text unless it is already showing "no track"
                    if (audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
                    {
                        track = "";
                    }
                }

                setTrackTitle(track);

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action))
            {
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the title unchanged; otherwise the error text replaces
                // the title and is kept in statusText.
                String message = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Registered for the ringtone service's success and error actions; both branches are empty, so
     * neither changes anything on screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Receives the playlist manager's results. Loaded and expanded results install the manager's
     * current playlist with the saved modes, link it to the service and redraw; a failed load
     * falls back to expansion; an expansion error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // The service should adopt the new playlist when it has none or already holds one
                // that isSameAs ours; with no service bound it cannot adopt anything.
                boolean needToPlay;
                if (audioService == null)
                {
                    needToPlay = false;
                }
                else
                {
                    needToPlay = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                // Modes are read from preferences before the swap, so the user's saved shuffle and
                // repeat override whatever the loaded file carried.
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p = Audio331041_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // Linking runs before refreshList so the adapter draws the current index
                    // carried over from the service.
                    linkServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    // A freshly loaded playlist is written back through the manager right away.
                    savePlaylist();
                    // needToPlay was computed against the old playlist before the swap, so this
                    // uses the service's state from before the load.
                    if (needToPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Resumes the paused blink when the service is paused on this newly installed
                    // list.
                    if (audioService != null)
                    {
                        if (isPlayingCurrentPlaylist())
                        {
                            if (audioService.getState() == AudioService.PlaybackState.Paused)
                            {
                                startBlink();
                            }
                        }
                    }
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // try the expansion method now

                expandPlaylist();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same steps as PLAYLIST_LOADED, except there is no savePlaylist call here,
                // because expandPlaylist already asked the manager to save after expanding.
                boolean needToPlay;
                if (audioService == null)
                {
                    needToPlay = false;
                }
                else
                {
                    needToPlay = audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist p = Audio331041_PlaylistManager.getCurrentPlaylist();
                if (p != null)
                {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    linkServicePlaylist(playlist);

                    refreshList();
                    updateModeIndicators();
                    if (needToPlay)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner stops even when no playlist came back.
                stopRefreshProgress();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // Only ERROR_EXPANDING needs work here: it stops the refresh spinner that
                // expandPlaylist started. A missing status extra is ignored.
                String sStatus = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                if (sStatus != null)
                {
                    // The status text must be the exact name of a PlaylistStatus constant, or
                    // valueOf throws.
                    PlaylistStatus status = PlaylistStatus.valueOf(sStatus);
                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshProgress();
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }   // end switch (status)
                }
            }
        }
    }

    /**
     * Polls the service once a second while it plays. It reschedules itself through
     * seekBar.postDelayed only when isPlaying is true, so pausing or stopping ends the loop after
     * the next run.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                // -1 means the service has no position. The text then reads 0:00, and the bar
                // clamps the -1 to its minimum of 0.
                int pos = audioService.getPosition();

                if (pos == -1)
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText("0:00");
                }
                else
                {
                    seekBar.setProgress(pos);
                    setCurrentTimeText(TimeFormatter.format(pos));
                }

                // The bar's own message queue is used, so a run queued before onStop may still
                // fire once after the seekBar field is cleared.
                if (audioService.isPlaying())
                {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    /**
     * Click handler for the transport and mode buttons set up in onCreate. Play, pause and stop go
     * to the service as started-service intents; previous and next only move this playlist's
     * selection when the service is not on this list.
     */
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                // Every play press hands this playlist to the service and starts at its current
                // index, or 0 with no playlist, so pressing play here takes the service over from
                // any other list.
                case R.id.play:

                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                // The pause and stop intents carry no extras; they act on whatever the service is
                // playing.
                case R.id.pause:

                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                case R.id.stop:

                    if (audioService != null)
                    {
                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                // When the service plays this list, it is asked to step back. Otherwise only this
                // playlist's selection moves and the list redraws; no playback starts.
                case R.id.prev:

                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.previous();
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.next:

                    // Same rule as previous; advance with MANUAL is used when the service is not
                    // on this list.
                    if (isPlayingCurrentPlaylist())
                    {
                        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    else
                    {
                        if (playlist != null)
                        {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                case R.id.indicator_shuffle:
                {
                    // Toggles from the saved mode rather than the playlist field, so the button
                    // follows what was last stored even if the playlist holds another mode.
                    Playlist.ShuffleMode mode = getSavedShuffleMode();
                    if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                }
                break;
                case R.id.indicator_repeat:
                {
                    // Each press cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                    // with a toast naming the new mode.
                    Playlist.RepeatMode current = getSavedRepeatMode();
                    switch (current)
                    {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                            break;
                    }   // end switch (current)

                }
                break;
            }   // end switch id (view id)
        }   // end if view isn't null
    }   // end onClick

    /**
     * Storage-permission step for setting a sound. requestCode is 1, 2 or 3 (ringtone,
     * notification, alarm), and type is the value the context menu passes, the row index. Both are
     * saved as pending so onRequestPermissionsResult can finish the job; if the permission is
     * already held, it calls startSetSound at once.
     */
    private void startSetSoundWithPermission(int requestCode, int type)
    {
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        // When the permission is missing, the platform decides whether an explanation comes first;
        // either way the outcome arrives in onRequestPermissionsResult under the same request
        // code.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation to the user; the permission is requested again if the user agrees.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the saved pendingRequestCode, so onRequestPermissionsResult
                                // matches it against the same 1, 2 or 3.
                                ActivityCompat.requestPermissions(Audio331041.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                break;
                            // Declining clears the pending pair so a later onActivityResult or
                            // permission result has nothing to resume.
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingRingtoneType = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    // Dismissing the dialog counts as declining.
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                        requestCode);
            }
        }
        else
        {
            // Maps request codes to the kind numbers startSetSound and getSetSoundLabel accept: 1
            // to 1, 2 to 2, 3 to 4. Example: an alarm request, code 3, calls startSetSound(index,
            // 4), which getSetSoundLabel names as the alarm sound. Other codes do nothing.
            switch (requestCode)
            {
                default:
                    break;
                case 2:
                    startSetSound(type, 2);
                    break;
                case 1:
                    startSetSound(type, 1);
                    break;
                case 3:
                    startSetSound(type, 4);
                    break;
            }   // end switch (requestCode)
            // Cleared after the direct path, so a later permission callback does not repeat the
            // action.
            pendingRequestCode = -1;
            pendingRingtoneType = -1;
        }
    }

    /**
     * itemId carries the row index of the long-pressed track and groupId picks the action, as set
     * up in onCreateItemContextMenu. Every handled group returns true even when its guards stop
     * it, so the event is consumed.
     */
    public boolean onContextItemSelected(MenuItem menuItem)
    {
        int itemId = menuItem.getItemId();
        // An id of -1 is not a row index, so the event goes to the base class.
        if (itemId == -1)
        {
            return super.onContextItemSelected(menuItem);
        }
        // Groups 1 to 3 go through two permission steps: write-settings first, then storage in
        // startSetSoundWithPermission.
        int groupId = menuItem.getGroupId();
        switch (groupId)
        {
            case 1:   // Set as ringtone
                if (ringtoneMenuEnabled)
                {
                    // Without write-settings access the system settings screen is opened first,
                    // and onActivityResult resumes with the saved pair.
                    if (canWriteSettings())
                    {
                        startSetSoundWithPermission(1, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }

                return true;
            case 2:   // Set as notification sound
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSetSoundWithPermission(2, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }

                return true;
            case 3:   // Set as alarm sound
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        startSetSoundWithPermission(3, itemId);
                    }
                    else
                    {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }

                return true;
            case 4:
            {
                // The share text comes from buildNowPlayingText, which already wraps it in the
                // listening_to string; the app-name text is a fallback for an empty result.
                if (shareMenuEnabled)
                {
                    Intent intent = null;
                    if (playlist != null)
                    {
                        AudioItem someTrack = playlist.getItem(itemId);
                        if (someTrack != null)
                        {
                            String message = buildNowPlayingText(someTrack);
                            if (message == null || message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    // No intent is sent when the playlist or the item was missing; a toast has
                    // already explained why.
                    if (intent != null)
                    {
                        startActivity(intent);
                    }
                }

                return true;
            }

            case 6:   // Track Info
                // below will automatically download and display track info
                if (playlist != null)
                {
                    // trackInfoItem must be set before showDialog(3), because onPrepareDialog for
                    // id 3 reads it to decide which fetch to start.
                    final AudioItem someTrack = playlist.getItem(itemId);
                    if (someTrack != null)
                    {
                        someTrack.type.isLiveStream();
                        trackInfoItem = someTrack;
                        showDialog(3);
                    }
                }
                return true;

            case 11:
                // play immediately and download
                if (playlist != null)
                {
                    // Download and play: only cacheable, non-live items are accepted.
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // add to download queue
                        if (cacheService != null)
                        {
                            // The middle flag is false and the last true; in the intent form below
                            // the same request carries AUTOPLAY true.
                            cacheService.download(item.uri, false, true);
                        }
                        else
                        {
                            // save request in intent and let service handle it when started
                            Intent i = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            // Without a bound cache service the request goes as a started-service
                            // intent, which also starts the service if it is not running.
                            i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item.uri);
                            i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                            startService(i);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                return true;

            case 12:
                // download only
                if (playlist != null)
                {
                    AudioItem item = playlist.getItem(itemId);

                    if (item != null && item.isCacheable() && !item.type.isLiveStream())
                    {
                        // add to download queue
                        if (cacheService != null)
                        {
                            // Download only: both flags false, matching AUTOPLAY false in the
                            // intent form.
                            cacheService.download(item.uri, false, false);
                        }
                        else
                        {
                            // save request in intent and let service handle it when started
                            Intent i = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item.uri);
                            i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                            startService(i);
                        }
                    }
                }
                return true;

            // Cancelling needs a bound cache service; there is no intent form for it here.
            case 13:
                if (playlist != null && cacheService != null)
                {
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        cacheService.cancelDownload(item.uri);
                    }
                }
                return true;

            case 14:
                // jump to track and play immediately
            case 15:   // jump to track and pause
                // Groups 14 and 15 share this line, so both call playTrack, which sends the play
                // action either way.
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                return true;

            case 16:
            {
                // pause item

                if (audioService == null || playlist == null)
                {
                    return true;
                }

                // Pause is sent only when the service plays this same list and the row is its
                // current index; for any other row nothing happens.
                boolean needStart = false;

                if (playlist.isSameAs(audioService.getPlaylist()))
                {
                    if (playlist.isCurrentIndex(itemId))
                    {
                        // item is currently active
                        needStart = true;
                    }
                }

                if (needStart)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);

                }

                return true;
            }

            case 17:
            {
                // stop playback if current item is active
                if (audioService == null || playlist == null)
                {
                    return true;
                }

                // Same test as pause: stop is sent only for the current row of the list the
                // service is playing.
                boolean needStop = false;

                if (playlist.isSameAs(audioService.getPlaylist()))
                {
                    if (playlist.isCurrentIndex(itemId))
                    {
                        // item is currently active, so stop playback
                        needStop = true;
                    }
                }

                if (needStop)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);

                }

                return true;
            }

            case 18:
            {
                // reset the saved playback position of the selected item

                boolean clearedCurrent = false;

                // For the active track the player also seeks to 0 and the cache record's progress
                // is zeroed; for any other row only the cache record is zeroed, which needs the
                // cache service. The list redraws only when something was cleared.
                if (audioService != null && playlist != null)
                {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        // item is currently active, so rewind it as well
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null)
                        {
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        }
                        clearedCurrent = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        clearedCurrent = true;
                    }

                    if (clearedCurrent)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            }

            case 19:
            {
                // delete cached file

                if (playlist != null)
                {
                    // Deletion goes to the bound cache service, or to a started DELETE intent when
                    // it is not bound.
                    AudioItem item = playlist.getItem(itemId);
                    if (item != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(item.uri);
                        }
                        else
                        {
                            // save request in intent and let service handle it when started
                            Intent i = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item.uri);
                            startService(i);
                        }
                    }
                }
                return true;
            }

            default:
                return super.onContextItemSelected(menuItem);
        }
    }

    /**
     * Order matters: the controls stub is inflated before the buttons are looked up, the list and
     * layout manager exist before refreshList can run, and saved state is restored before choosing
     * how to get the playlist.
     */
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);

        setToolbarTitle(R.string.Audio331041_activity_title);

        // The stub keeps its own id off the inflated layout; when inflation yields nothing the
        // stub is hidden.
        ViewStub mcStub = (ViewStub) findViewById(R.id.music_controls);
        if (mcStub != null)
        {
            mcStub.setLayoutResource(R.layout.music_controls);
            mcStub.setInflatedId(View.NO_ID);
            View inflated = mcStub.inflate();
            if (inflated == null)
            {
                mcStub.setVisibility(View.GONE);
            }
        }
        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        if (mPlayButton != null)
        {
            mPlayButton.setOnClickListener(this);
        }
        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null)
        {
            mPauseButton.setOnClickListener(this);
        }
        ImageButton button;
        button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
        {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
        {
            button.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Rows do not change the list's own size, so adapter changes do not trigger a layout of
        // the RecyclerView itself.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // themeId is set only once per instance.
        if (themeId == -1)
        {
            themeId = AppInfo.getAppId(this);
        }

        boolean downloading = false;

        if (bundle != null)
        {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");

            // A saved item means a fetch was under way when the activity was destroyed;
            // downloading records that for the load below.
            trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null)
            {
                downloading = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

            // The restored title is shown at once, before any service connects.
            statusText = bundle.getString("StatusText");
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");

        }   // end if bundle is not null

        // needsRefresh is true only on a cold start; after a rotation the service already holds
        // its playlist.
        needsRefresh = (bundle == null);

        // When the manager is idle, the playlist comes either from the manager (expandable) or
        // from a direct build. When it is already busy, only the flags and spinner are restored,
        // because its broadcast will deliver the playlist.
        if (!Audio331041_PlaylistManager.isLoadingOrExpanding(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331041_track_types,
                    R.array.Audio331041_track_files);

            if (playlistExpandable)
            {
                needRefreshAction = true;
                // 86,400,000 ms is 24 hours; 0 is passed instead while the info dialog is showing
                // or an info fetch was pending.
                loadPlaylistFile(!showingTrackInfo && !downloading ? 86400000L : 0L);
            }
            else
            {
                // Non-expandable lists are built on the spot from the four resource arrays with
                // the saved modes, and refreshList shows them at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio331041/playlist_810944_633959_331041";
                expander = expander.withResources(this, R.array.Audio331041_track_files, R.array.Audio331041_track_titles,
                        R.array.Audio331041_track_descriptions, R.array.Audio331041_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getSavedShuffleMode();
                expander.repeatMode = getSavedRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                refreshList();
            }
        }
        else
        {
            if (bundle == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331041_track_types,
                        R.array.Audio331041_track_files);
                // On a cold start during a busy manager the refresh action follows whether the
                // list is expandable; after a rotation the restored flag stands.
                needRefreshAction = playlistExpandable;
            }
            // A running expansion restarts the spinner, or records the request until the menu
            // exists.
            if (Audio331041_PlaylistManager.isExpanding(this))
            {
                startRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);

        Display display = wm.getDefaultDisplay();
        // The rotation is recorded when a display is available; otherwise displayRotation stays
        // -1.
        if (display != null)
        {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take the accent from the toolbar theme.
        applyThemeColors(-1);

    }   // end onCreate

    /**
     * colorHint of -1 means take the accent from the toolbar theme's text color; any other value
     * is used as it is. iconTintColor is then derived as the theme's inactive shade of that accent
     * and goes to the shuffle and repeat buttons, while the other controls and texts get the full
     * accent.
     */
    private void applyThemeColors(int colorHint)
    {
        if (colorHint == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            // With no toolbar theme attribute, accentColor keeps its previous value.
            if (toolbarTheme != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else
        {
            accentColor = colorHint;
        }

        // This default holds only when the theme has no toolbar attribute; otherwise the inactive
        // shade replaces it.
        iconTintColor = accentColor;
        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0)
        {
            iconTintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
        }

        ImageView theView;

        theView = (ImageView) findViewById(R.id.play);
        if (theView != null)
        {
            theView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        theView = (ImageView) findViewById(R.id.pause);
        if (theView != null)
        {
            theView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

        theView = (ImageView) findViewById(R.id.prev);
        if (theView != null)
        {
            theView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        theView = (ImageView) findViewById(R.id.next);
        if (theView != null)
        {
            theView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        // The mode buttons start in the inactive tint; updateShuffleIndicator and
        // updateRepeatIndicator raise them to the accent when a mode is on.
        theView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (theView != null)
        {
            theView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }
        theView = (ImageView) findViewById(R.id.indicator_repeat);
        if (theView != null)
        {
            theView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null)
        {
            textView.setTextColor(accentColor);
        }

    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate progress dialog shown while info
     * loads. Other ids go to the base class.
     */
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        showingTrackInfo = false;
                    }
                };

                // OK and cancel both clear showingTrackInfo, so a later rotation does not reopen
                // the dialog.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
                {
                    public void onCancel(DialogInterface dialog)
                    {
                        showingTrackInfo = false;
                    }
                };

                return new AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, okListener).setOnCancelListener(cancelListener).create();

            case 3:
                ProgressDialog dialog2 = new ProgressDialog(this);
                String message = getString(R.string.getting_track_info);
                dialog2.setMessage(message);
                dialog2.setIndeterminate(true);

                // Cancelling stops the running fetch and forgets the item. removeDialog discards
                // this instance, so the next showDialog(3) builds a fresh one.
                DialogInterface.OnCancelListener listener2 = new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // With no task recorded, cancelling only closes the dialog and the fetch
                        // state is left as it is.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                };

                dialog2.setOnCancelListener(listener2);

                return dialog2;

            default:
                return super.onCreateDialog(id);
        }
    }

    public boolean onCreateOptionsMenu(Menu menu)
    {
        boolean result;

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action shows only when shareAvailable is set; otherwise it is removed from the
        // inflated menu.
        if (shareAvailable)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null)
                {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }

            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // The refresh item is kept only for expandable playlists; a spinner requested before the
        // menu existed starts now.
        if (needRefreshAction)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                startRefreshProgress();
            }
        }
        else
        {
            // refreshMenuItem is null without the action, which makes startRefreshProgress only
            // record its request.
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        result = super.onCreateOptionsMenu(inflater, menu, false);

        return result;

    }   // end onCreateOptionsMenu

    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    protected void onDestroy()
    {
        super.onDestroy();

        // The info fetch is cancelled when the activity is destroyed; trackInfoItem is cleared
        // after the bundle was already written.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;
        // The service reference is dropped here, after onStop has unbound.
        audioService = null;

        // Stops the blink timer so it does not keep toggling the time view after destruction.
        if (blinker != null)
        {
            blinker.stop();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        String message;
        boolean handled = false;

        switch (item.getItemId())
        {
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            // The shuffle items leave handled false, so after the mode changes the item is also
            // passed to the base class.
            case R.id.shuffle_mode_on:
                {
                    setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                    handled = false;
                }
                break;
            case R.id.shuffle_mode_off:
                {
                    setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                    handled = false;
                }
                break;

            // Saves scroll and playback state, then rebuilds the list through the manager; the
            // spinner starts inside expandPlaylist.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;
            // This option only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

                handled = true;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            // Prefers the service's now-playing text, with the remote link added after a space;
            // otherwise it builds the text from this playlist's current item. Example: text Song
            // and a remote uri U give listening_to for Song, then a space, then U.
            case R.id.share:
                message = "";

                // The service's text is used only when it has a track, and it is skipped when it
                // equals the no-track string.
                if (audioService != null && audioService.hasTrack())
                {
                    String track = audioService.getNowPlayingText();
                    if ((track != null) && (track.length() > 0) && (!track.equals(getString(R.string.no_track))))
                    {
                        message = getString(R.string.listening_to, track);
                    }

                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote())
                    {
                        // a space separates the text from the link
                        if (message.length() > 0)
                        {
                            message += " ";
                        }

                        message += item2.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    // no service track, so build the text from the current playlist item
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }

                // An empty result falls back to the listening-to text with the app name.
                if (message == null || message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                handled = true;

                break;
            default:
                break;
        }   // end switch id

        if (!handled)
        {
            return (super.onOptionsItemSelected(item));
        }

        return true;

    }   // end onOptionsItemSelected

    /**
     * Scroll position and playback state are saved on every pause, so refreshList can restore the
     * scroll after a restart.
     */
    protected void onPause()
    {
        super.onPause();

        savePlaybackState();

        retainingConfig = false;
    }

    /**
     * Id 2 copies the trackInfo fields into the dialog each time it shows, hiding heading, divider
     * and text for any empty field. Id 3 starts the background fetch whose result later replaces
     * the progress dialog with id 2.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        TextView tv;
        String message;
        switch (id)
        {
            case 2:
                // Nothing is filled unless showingTrackInfo is set and the view exists.
                if (showingTrackInfo && trackInfoView != null)
                {
                    tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null)
                    {
                        message = trackInfoTitle;
                        // An empty title shows the no-title text rather than a blank line.
                        if (message == null || message.length() == 0)
                        {
                            message = getString(R.string.track_has_no_title);
                        }
                        tv.setText(message);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    // Artist, album, year, the trackInfoShoutcast block and description each
                    // follow the same rule: text present shows heading, divider and text; empty or
                    // null hides all three.
                    message = trackInfoArtist;
                    if (message != null && message.length() > 0)
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(message);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                        {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null)
                        {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    message = trackInfoAlbum;
                    if (message != null && message.length() > 0)
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(message);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                        {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null)
                        {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    message = trackInfoYear;
                    if (message != null && message.length() > 0)
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(message);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                        {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null)
                        {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View scHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View scLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    message = trackInfoShoutcast;
                    if (message != null && message.length() > 0)
                    {
                        if (scHeading != null)
                        {
                            scHeading.setVisibility(View.VISIBLE);
                        }
                        if (scLine != null)
                        {
                            scLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(message);
                            tv.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (scHeading != null)
                        {
                            scHeading.setVisibility(View.GONE);
                        }
                        if (scLine != null)
                        {
                            scLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }

                    View descHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descLine = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    message = trackInfoDescription;
                    if (message != null && message.length() > 0)
                    {
                        if (descHeading != null)
                        {
                            descHeading.setVisibility(View.VISIBLE);
                        }
                        if (descLine != null)
                        {
                            descLine.setVisibility(View.VISIBLE);
                        }
                        if (tv != null)
                        {
                            tv.setText(message);
                            tv.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the dialog has laid out its
                            // content. trackInfoScrollY comes from the saved bundle, or is 0 for a
                            // fresh dialog.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null)
                            {
                                scrollView.post(new Runnable()
                                {
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        if (descHeading != null)
                        {
                            descHeading.setVisibility(View.GONE);
                        }
                        if (descLine != null)
                        {
                            descLine.setVisibility(View.GONE);
                        }
                        if (tv != null)
                        {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }   // end if showing info & view not null
                break;

            case 3:
                // Without a pending item there is nothing to fetch, and the else branch below
                // posts the cleanup helper.
                if (trackInfoItem != null)
                {
                    final AudioItem item = trackInfoItem;
                    // Live streams fetch their status through a Downloader only when isNewHtml
                    // says the uri differs from lastBadHtml; otherwise the dialog opens at once
                    // with empty metadata. Both paths return at once and skip the asset and remote
                    // branches below.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            trackInfoItem = item;

                            // The helper listener passes the result back to this screen, and the
                            // task is kept in trackInfoTask so cancelling the progress dialog can
                            // stop it.
                            Downloader task = new Downloader(new Audio331041$16(this, item));
                            trackInfoTask = task;
                            task.execute(new String[] { item.uri });
                            return;
                        }
                        else
                        {
                            showTrackInfo(item, TrackMetadata.empty());
                            return;
                        }
                    }

                    trackInfoItem = item;
                    Audio331041$17 listener = new Audio331041$17(this, item);
                    // Assets are opened through the asset manager, so the fetch gets a file
                    // descriptor instead of a uri.
                    if (item.isAsset())
                    {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try
                        {
                            String s = item.uri;
                            String playlistPath = (playlist != null) ? playlist.folder : null;
                            // A non-empty playlist folder is prefixed. Example: folder F and uri
                            // a.mp3 open F/a.mp3; with no folder, a.mp3 is opened as it stands.
                            if (playlistPath != null && !("".equals(playlistPath)))
                            {
                                s = playlistPath + "/" + s;
                            }
                            // openFd throws IOException for a missing asset or one that cannot be
                            // opened as a descriptor. That case clears the fetch state, dismisses
                            // the progress dialog and shows the item's own title and description.
                            task.execute(new AssetFileDescriptor[] { getAssets().openFd(s) });
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new Audio331041$18(this, item));
                            }
                        }
                    }
                    else
                    {
                        // Any other item is fetched by its uri on a background task.
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[] { item.uri });
                    }
                }   // end if getting info
                else
                {
                    // Nothing to fetch: a posted helper handles the cleanup on the UI thread.
                    if (uiHandler != null)
                    {
                        uiHandler.post(new Audio331041$19(this));
                    }
                }
                break;
        }   // end switch id
    }

    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem menuItem;
        SubMenu subMenu;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;
        MenuItem checkedItem;

        menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                shuffleMode = getSavedShuffleMode();
                // The checked entry follows the saved preference each time the menu is about to
                // show.
                int itemId = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

                checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null)
        {
            subMenu = menuItem.getSubMenu();
            if (subMenu != null)
            {
                // Starts at OFF, so OFF is checked if the switch leaves it unchanged.
                int itemId = R.id.repeat_mode_off;
                repeatMode = getSavedRepeatMode();
                switch (repeatMode)
                {
                    case OFF:
                        itemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                }

                checkedItem = subMenu.findItem(itemId);
                if (checkedItem != null)
                {
                    checkedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        // Resumes with the same mapping as startSetSoundWithPermission: codes 1, 2 and 3 become
        // kinds 1, 2 and 4, and pendingRingtoneType carries the saved row index. An empty result
        // array means the request was cancelled.
        switch (requestCode)
        {
            case 2:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSound(pendingRingtoneType, 2);
                }
                break;
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSound(pendingRingtoneType, 1);
                }
                break;
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
                {
                    startSetSound(pendingRingtoneType, 4);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }   // end switch request code

        // Pending values are cleared for every request code, including those passed to the base
        // class.
        pendingRequestCode = -1;
        pendingRingtoneType = -1;
    }

    protected void onRestart()
    {
        super.onRestart();

        // Only expandable lists are checked again: a status of EXPANDED expands afresh, SAVED
        // reloads the file with the 24-hour limit, and any other status does nothing.
        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio331041_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistFile(86400000L);
            }
        }

    }

    protected void onRestoreInstanceState(Bundle bundle)
    {
        super.onRestoreInstanceState(bundle);

    }

    protected void onResume()
    {
        super.onResume();

    }

    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set while the activity is being recreated for a configuration change; onPause resets it.
        retainingConfig = true;

        Object custom = super.onRetainCustomNonConfigurationInstance();
        return custom;
    }

    public void onSaveInstanceState(Bundle bundle)
    {

        super.onSaveInstanceState(bundle);

        // The item is stored only while a fetch is pending, and its presence tells onCreate that a
        // download was under way.
        if (trackInfoItem != null)
        {
            bundle.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        // The keys written here must match the keys onCreate reads, or restored values come back
        // as defaults.
        bundle.putString("LastBad7Html", lastBadHtml);

        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null)
        {
            // save for popup later

            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            // The dialog's scroll position is captured only while it shows, so reopening after
            // rotation lands on the same spot.
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);

        // These flags let onCreate restore the refresh action and spinner without asking the
        // playlist manager again.
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);

    }   // end onSaveInstanceState

    protected void onStart()
    {
        super.onStart();

        // The player type is read again on every start, so a changed preference applies after
        // returning to the screen.
        playerType = PodcastPreferences.getPlayerType(this);

        // bind to service
        Intent intent;
        // Skipped while bound or while a bind is in flight, so onStart never binds twice.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE starts the service if it is not running; its result arrives in
            // audioConnection.
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        IntentFilter filter;

        // Each receiver is created and registered only when its field is null; onStop unregisters
        // and nulls all three, so each start registers each receiver once.
        if (audioServiceReceiver == null)
        {
            filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null)
        {
            filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null)
        {
            filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // On a first start audioService is still null here, so the bar is disabled until
        // onServiceConnected calls this again.
        updateSeekBar();

    }   // end onStart

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", album "B" and year
     * "C" give "Song (A, B, C)". Title "Song" with only year "C" gives "Song (C)". If
     * the item has a link, a space and item.uri follow. With an empty title, the text is the path
     * alone. The result always goes through the listening_to string, even when item is null.
     */
    private String buildNowPlayingText(AudioItem item)
    {
        String nowPlaying = "";

        if (item != null)
        {
            String title = item.title;
            if (title != null && title.length() > 0)
            {
                String artist = item.artist;
                String album = item.album;
                String shoutcast = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasShoutcast = shoutcast != null && shoutcast.length() > 0;

                if (hasArtist || hasAlbum || hasShoutcast)
                {
                    title = title + " (";

                    // Separators go only between parts that are present. Example: title Song with
                    // artist A and year C but no album gives Song (A, C).
                    if (hasArtist)
                    {
                        title = title + artist;

                        if (hasAlbum)
                        {
                            title = title + ", " + album;
                        }

                        if (hasShoutcast)
                        {
                            title = title + ", " + shoutcast;
                        }
                    }
                    else
                    {
                        if (hasAlbum)
                        {
                            title = title + album;

                            if (hasShoutcast)
                            {
                                title = title + ", " + shoutcast;
                            }
                        }
                        else
                        {
                            // no artist or album, just the year
                            if (hasShoutcast)
                            {
                                title = title + shoutcast;
                            }
                        }
                    }

                    title = title + ")";
                }

                if (item.isRemote())
                {
                    // link not empty, so add it on. A space separates the text from the URL
                    nowPlaying = (title.length() > 0 ? title + " " : title) + item.uri;
                }
                else
                {
                    nowPlaying = title;
                }

            }   // end if title has text
            else
            {
                // With no title the uri alone is used; an empty uri leaves the text empty before
                // wrapping.
                String link = item.uri;
                if (link != null && link.length() > 0)
                {
                    nowPlaying = item.uri;
                }

            }
        }

        // The result is wrapped in the listening_to string even when it is empty.
        nowPlaying = getString(R.string.listening_to, nowPlaying);

        return nowPlaying;
    }

    protected void onStop()
    {

        super.onStop();

        // The expandable playlist is saved on stop, but not while the manager is already saving or
        // expanding.
        if (playlistExpandable)
        {
            if (!Audio331041_PlaylistManager.isSavingOrExpanding(this))
            {
                savePlaylist();
            }
        }

        // Cancelling ends the cache pass at its next item check; its onPostExecute is then
        // skipped.
        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // The service is unbound only when the bound flag is set; both flags then reset so the
        // next onStart binds again.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The cached views are dropped so they are looked up again on the next start; a null
        // titleView also makes updateSeekBar send the now-playing title again.
        titleView = null;
        seekBar = null;
        // Collapses the refresh action and forgets any pending spinner request.
        stopRefreshProgress();

    }   // end onStop

    protected void onToolbarSwatchReady(int background, int textAndIconColors)
    {
        // A background of -1 means no colour was found, so the controls keep their background.
        if (background != -1)
        {
            toolbarColor = background;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null)
            {
                controlsLayout.setBackgroundColor(toolbarColor);
            }
        }

        // The text colour goes straight to applyThemeColors, where -1 again means take it from the
        // theme.
        applyThemeColors(textAndIconColors);
    }

    protected void onUserLeaveHint()
    {

    }

    protected void setContentView()
    {
        // Sets the audio layout as the screen's content.
        setContentView(R.layout.audio_main);
    }

    public void onBackPressed()
    {
        super.onBackPressed();

    }   // end onBackPressed

    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions are ignored; any other row tap starts that track through playTrack.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null)
        {
            // Builds the long-press menu: the group number selects the action in
            // onContextItemSelected and the item id is the row index. Nothing is added for an
            // index the playlist rejects.
            if (playlist.isValidIndex(index))
            {
                AudioItem item = playlist.getItem(index);
                if (item != null)
                {
                    // The track-info entry appears only when the row's item exists; otherwise a
                    // generic header is used.
                    menu.setHeaderTitle(item.title);
                    menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                }
                else
                {
                    menu.setHeaderTitle(R.string.audio_context_menu_title);
                }

                if (ringtoneMenuEnabled)
                {
                    // The ringtone entry appears only on devices with telephony, matching the
                    // check in startSetSound.
                    if (hasPhoneHardware())
                    {
                        menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
                    }
                }

                if (notificationMenuEnabled)
                {
                    menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
                }

                if (alarmMenuEnabled)
                {
                    menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
                }

                if (shareMenuEnabled)
                {
                    menu.add(4, index, 0, R.string.audio_context_menu_share);
                }
            }
        }
    }

    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio331041_activity_title);
    }

    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    protected boolean isDetailActivity()
    {
        return false;
    }

    protected boolean isParentReachable()
    {
        return sNavHelper.isReachable(this, "material");
    }

    protected boolean isToolbarEnabled()
    {
        return true;
    }

    private void expandPlaylist()
    {
        // Hands the manager a playlist built without the resource arrays but carrying the saved
        // modes, then asks it to fill the list from the four arrays and save it to the JSON file
        // afterwards. PLAYLIST_EXPANDED or an ERROR broadcast ends the spinner started here.
        Intent expandIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331041_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio331041/playlist_810944_633959_331041";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();

        // The manager takes the playlist through this static setter before the intent is sent, so
        // it is in place when the service acts on the intent.
        Audio331041_PlaylistManager.setCurrentPlaylist(expander.build());
        expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331041_track_files);
        expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331041_track_titles);
        expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331041_track_descriptions);
        expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331041_track_types);
        expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331041_playlist.json");
        // With this flag set, the PLAYLIST_EXPANDED handler does not need its own savePlaylist
        // call.
        expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        startRefreshProgress();

    }   // end expandPlaylist

    private void loadPlaylistFile(long maxAgeMilliseconds)
    {

        // The manager decides from the max age whether the saved file can be used; the answer
        // comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter falls back to
        // expandPlaylist.
        Intent loadIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.action.LOAD", null, this, Audio331041_PlaylistManager.class);
        loadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331041_playlist.json");
        loadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
        startService(loadIntent);

    }   // end loadPlaylistFile

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        // OK and Cancel share one listener, which tells them apart by the which argument.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestWriteSettingsPermission(int requestCode, int type)
    {
        // The pair is saved first because the system settings screen returns only through
        // onActivityResult.
        pendingRequestCode = requestCode;
        pendingRingtoneType = type;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                        // Request code 50 is what onActivityResult checks to resume the sound
                        // request.
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                    default:
                        pendingRequestCode = -1;
                        pendingRingtoneType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener()
        {
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRingtoneType = -1;
            }
        });

    }   // end requestWriteSettingsPermission

    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only code 50 is handled: if write access is now granted and a pair was saved, the
        // storage step runs with it; otherwise the pending pair is cleared. Every code is then
        // passed to the base class.
        switch (requestCode)
        {
            case 50:

                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingRingtoneType != -1)
                    {
                        // request and item were saved, so continue setting the sound now
                        startSetSoundWithPermission(pendingRequestCode, pendingRingtoneType);
                    }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingRingtoneType = -1;
                }
                break;
        } // end switch requestCode

        super.onActivityResult(requestCode, resultCode, data);
    }

    private static String getEventName()
    {
        // Always yields audio_event.
        return "Audio".toLowerCase() + "_event";
    }

    private boolean isNewHtml(String html)
    {
        // True for any non-null uri that differs from lastBadHtml; null is never new.
        return html != null && !html.equals(lastBadHtml);
    }

    private boolean isCachedFileAvailable(String path)
    {
        // False without a bound cache service or a path, even when the file exists on disk.
        return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
    }

    private SharedPreferences getAppPreferences()
    {
        // Private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
        return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", Context.MODE_PRIVATE);
    }

    private String getSetSoundLabel(int how)
    {
        String label;
        switch (how)
        {
            case 1:
                label = getString(R.string.ringtone);
                break;
            case 2:
                label = getString(R.string.notification_sound);
                break;
            case 4:
                label = getString(R.string.alarm_sound);
                break;
            default:
                // Only 1, 2 and 4 are accepted; this is why request code 3 is turned into 4 before
                // startSetSound is called.
                throw new IllegalArgumentException("Invalid type: " + how);
        }
        return label;
    }

    private void playTrack(int index)
    {
        // The selection moves even without a service, so the list still highlights the tapped row.
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem selectedTrack = null;
        if (adapter != null)
        {
            // The item is read from the adapter, so an index the adapter does not hold ends the
            // method after the selection moved.
            selectedTrack = (AudioItem) adapter.getItem(index);
        }

        // With a bound service, this playlist is handed over, start and autoplay are reset, and
        // the play action is sent with the track index.
        if (selectedTrack != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
            startService(intent);

            // Clearing titleView makes updateSeekBar send the new now-playing title.
            titleView = null;

            // If the bound flag is off, the same play intent is used to bind again, and
            // onServiceConnected later updates the bar.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                // already bound, so update now rather than doing it in onServiceConnected
                updateSeekBar();
            }
        }
    }   // end playTrack

    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton theView = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (theView != null)
        {
            int tint;
            // SEQUENTIAL sets the shuffle icon with the inactive tint; SHUFFLE keeps the current
            // icon and raises it to the accent tint.
            switch (mode)
            {
                case SEQUENTIAL:
                {
                    theView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    tint = iconTintColor;
                }
                break;
                case SHUFFLE:
                {
                    tint = accentColor;
                }
                break;
                default:
                {
                    theView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    theView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            theView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }   // end if view is not null
    }   // end updateShuffleIndicator

    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView theView = (ImageView) findViewById(R.id.indicator_repeat);
        if (theView != null)
        {
            int tint;
            switch (mode)
            {
                // OFF sets the plain repeat icon with the inactive tint; ONE_TRACK switches to the
                // repeat-one icon with the accent.
                case OFF:
                {
                    theView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = iconTintColor;
                }
                break;
                case ONE_TRACK:
                {
                    theView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = accentColor;
                }
                break;
                case ALL_TRACKS:
                {
                    theView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // The final setColorFilter below replaces this colorPrimary filter with the
                    // accent.
                    theView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    tint = accentColor;
                }
                break;
                default:
                {
                    theView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    theView.setColorFilter(iconTintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            theView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }   // end if view is not null
    }   // end updateRepeatIndicator

    private void updateModeIndicators()
    {
        // Both indicators follow the saved preferences, not the playlist field.
        updateShuffleIndicator(getSavedShuffleMode());
        updateRepeatIndicator(getSavedRepeatMode());
    }

    // hands the new playlist to the service, keeping the current track when both lists have the same contents
    private void linkServicePlaylist(Playlist p)
    {
        // Nothing happens without a bound service or a new playlist.
        if (audioService != null && p != null)
        {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null)
            {
                Playlist.prepare();
                // When the service's list is not equal to our playlist field, p is linked only if
                // it has the same identity as the service's list.
                if (!serviceList.isEqualTo(playlist))
                {
                    // A service list unrelated to p is left alone, and p is not handed to the
                    // service.
                    if (!serviceList.isSameAs(p))
                    {
                        return;
                    }

                    int serviceIndex = serviceList.getCurrentIndex();
                    // The current track carries over to p. The service list's current index is
                    // used first; if that slot no longer holds the service's current item, the
                    // item is looked up in p, by object and then by uri. Example: the service is
                    // on index 3 and its item matches, so p.setCurrentIndex(3).
                    if (serviceIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceIndex), audioService.getCurrentItem()))
                    {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null)
                        {
                            serviceIndex = p.indexOf(item);
                            if (serviceIndex == -1)
                            {
                                // item objects don't match, so try checking paths
                                serviceIndex = p.indexOfUri(item.uri);
                            }
                        }
                        else
                        {
                            serviceIndex = -1;
                        }
                    }

                    // use serviceIndex as selection for new playlist to link to track index in old playlist
                    if (p.isValidIndex(serviceIndex))
                    {
                        p.setCurrentIndex(serviceIndex);
                    }
                }
                // p takes the service's playback state so the rows draw the right per-track state.
                p.playbackState = audioService.getState();
            }

            // Reached also when the service has no list yet, so the new playlist is always handed
            // to it with start position 0.
            audioService.setPlaylist(p);
            audioService.startPosition = 0;
        }
    }

    private void refreshList()
    {
        // Before onCreate has found the list view there is nothing to refresh.
        if (recyclerView == null)
        {
            return;
        }

        // The adapter is created on the first call; later calls only give it the current playlist.
        if (recyclerView.getAdapter() == null)
        {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331041);

            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        // get the index
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            // Scrolls to the first fully visible row that savePlaybackState stored, 0 when none
            // was saved.
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // On a cold start track 0 is prepared once, when both a playlist and a service exist,
        // using the same rule as onServiceConnected.
        if (needsRefresh)
        {
            if (playlist != null && audioService != null)
            {
                boolean needToPlay = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !needToPlay))
                {
                    playTrack(0);
                }
                needsRefresh = false;
            }
        }
    }

    private void setPlaylistMode(Playlist.ShuffleMode opts, String message)
    {
        // Turning shuffle on shuffles this playlist; turning it off only changes the mode field
        // and does not restore the old order.
        if (playlist != null)
        {
            playlist.shuffleMode = opts;
            if (opts == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = opts;
            // The service's list is shuffled too, unless it already has the same order as ours, so
            // the shuffle is not applied a second time to a list we just shuffled.
            if (opts == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true))
            {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(opts);

        // The mode name is stored under PLAYLIST_MODE with a synchronous commit, so
        // getSavedShuffleMode reads the new value at once.
        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeString = opts.name();
                editor.putString("PLAYLIST_MODE", modeString);
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }   // end setPlaylistMode

    private void setRepeatMode(Playlist.RepeatMode mode, String message)
    {
        // The service, the playlist and the stored REPEAT_MODE all receive the same mode; the
        // indicator is updated in between.
        if (audioService != null)
        {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null)
        {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);

        SharedPreferences prefs = getAppPreferences();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                String modeString = mode.name();
                editor.putString("REPEAT_MODE", modeString);
                editor.commit();
            }
        }
        if (message != null && message.length() > 0)
        {
            showToast(message);
        }

    }   // end setRepeatMode

    private Playlist.RepeatMode getSavedRepeatMode()
    {
        Playlist.RepeatMode current = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            // The stored preference wins, with OFF as the default name; a stored name that is not
            // a constant makes valueOf throw.
            String modeString = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            current = Playlist.RepeatMode.valueOf(modeString);
        }

        // The fallbacks below run only when no preferences object was returned: playlist, then
        // service, then OFF.
        if (current == null)
        {
            if (playlist != null)
            {
                current = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                current = audioService.getRepeatMode();
            }
            else
            {
                // no sign of a mode
                current = Playlist.RepeatMode.OFF;
            }
        }

        return current;
    }

    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        Playlist.ShuffleMode current = null;
        // Same order as the repeat mode: preference, then playlist, then service, then SEQUENTIAL.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null)
        {
            String modeString = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            current = Playlist.ShuffleMode.valueOf(modeString);
        }

        if (current == null)
        {
            if (playlist != null)
            {
                current = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                current = audioService.getShuffleMode();
            }
            else
            {
                // no sign of a mode
                current = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return current;

    }   // end getSavedShuffleMode

    private boolean canWriteSettings()
    {
        boolean allowed;

        // From API 23 on, writing system settings needs the user's grant; earlier versions always
        // allow it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            allowed = Settings.System.canWrite(this);
        }
        else
        {
            allowed = true;
        }

        return allowed;
    }

    private boolean hasPhoneHardware()
    {
        boolean hasPhone = true;

        // Assumes telephony unless a telephony manager reports phone type NONE; a missing manager
        // counts as having a phone.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (manager != null)
        {
            int type = manager.getPhoneType();
            if (type == TelephonyManager.PHONE_TYPE_NONE)   // 0
            {
                hasPhone = false;
            }
        }
        return hasPhone;
    }

    private void startSetSound(int index, int type)
    {
        // make sure the SD card is mounted
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            // Without mounted external storage the request stops with a toast naming the sound
            // kind.
            String message = getString(R.string.unable_to_set_no_external_storage, getSetSoundLabel(type));
            Toast.makeText(Audio331041.this, message, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null)
        {
            // Only a valid index is read; an invalid one leaves item null and shows the
            // could-not-get-item toast.
            if (playlist.isValidIndex(index))
            {
                item = playlist.getItem(index);
            }

            if (item != null)
            {

                // Live streams cannot be set as a sound.
                if (item.type.isLiveStream())
                {
                    // can't set streaming audio
                    String message = getString(R.string.unable_to_set_live_stream, getSetSoundLabel(type));

                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();

                    return;
                }

                // Kind 1 is the ringtone, which needs telephony hardware.
                if (!hasPhoneHardware() && type == 1)
                {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }

                // The item, the playlist folder and the kind (1, 2 or 4) go to SetRingtoneService,
                // whose broadcasts SetRingtoneReceiver listens for.
                Intent intent = new Intent(this, SetRingtoneService.class);

                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);

                startService(intent);
            }
            else
            {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    private void startRefreshProgress()
    {
        // With the menu item present the action view expands at once; otherwise the request is
        // kept in startProgressWhenReady until onCreateOptionsMenu starts it.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshProgress()
    {
        // Clears the pending request in both cases, so a menu built later does not start a stale
        // spinner.
        if (refreshMenuItem != null)
        {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    private void startBlink()
    {
        // The time text keeps toggling until stopBlink runs.
        if (blinker != null)
        {
            blinker.start();
        }
    }

    private void stopBlink()
    {
        // Stopping also forces the time text visible, so it never stays hidden on an off tick;
        // without a looked-up time view the blinker keeps running.
        if (blinker != null && currentTimeView != null)
        {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetSeekBar()
    {
        if (seekBar == null)
        {
            // The bar is looked up again after onStop cleared it.
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }
        // The time text resets to 0:00 even when no bar is present.
        setCurrentTimeText("0:00");
    }

    private void updateSeekBar()
    {
        // The bar is looked up again on every call, because onStop clears the field.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // Enabled only when the service plays this playlist; otherwise the bar is disabled and
            // no listener is installed.
            if (audioService != null && isPlayingCurrentPlaylist())
            {
                seekBar.setEnabled(true);

                if (!audioService.hasTrack())
                {
                    // stopped
                    seekBar.setProgress(0);
                }
                else
                {
                    // The bar's maximum is the track duration, so progress and seek values share
                    // the position's unit.
                    seekBar.setMax(audioService.getDuration());
                    if (titleView == null)
                    {
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    int pos = audioService.getPosition();

                    // A position of -1 shows as 0 and 0:00; a duration of -1 likewise shows 0:00
                    // as the total.
                    if (pos == -1)
                    {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");

                    }
                    else
                    {
                        seekBar.setProgress(pos);
                        setCurrentTimeText(TimeFormatter.format(pos));
                    }

                    int duration = audioService.getDuration();
                    if (duration == -1)
                    {
                        setTotalTimeText("0:00");
                    }
                    else
                    {
                        setTotalTimeText(TimeFormatter.format(duration));
                    }

                    // progressUpdater then keeps rescheduling itself each second while the service
                    // plays.
                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // fromUser excludes the setProgress calls made by the poller and by
                        // broadcasts, so only a drag by the user seeks the player.
                        if (fromUser && audioService != null)
                        {
                            if (isPlayingCurrentPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {

                    }
                };

                // The listener is replaced on every call rather than added, so only one is active
                // at a time.
                seekBar.setOnSeekBarChangeListener(seekListener);
                updatePlayPauseButtons(audioService.isPlaying());
            }
            else
            {
                // not ready or not playing current list
                seekBar.setEnabled(false);
            }

        }

    }   // end updateSeekBar

    private void setTrackTitle(String title)
    {
        // statusText keeps the title even when the view is missing, so onSaveInstanceState can
        // store it and the Stopped check can compare it.
        statusText = title;

        if (titleView == null)
        {
            titleView = (TextView) findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(title);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying)
    {
        // Playing counts only for this screen's playlist, so playback from another list shows the
        // play button here.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        if (mPlayButton == null)
        {
            mPlayButton = (ImageButton) findViewById(R.id.play);
        }
        // Play and pause are never visible together: exactly one is GONE.
        if (mPlayButton != null)
        {
            if (isPlaying)
            {
                mPlayButton.setVisibility(View.GONE);
            }
            else
            {
                mPlayButton.setVisibility(View.VISIBLE);
            }
        }

        if (mPauseButton == null)
        {
            mPauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (mPauseButton != null)
        {
            if (isPlaying)
            {
                mPauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                mPauseButton.setVisibility(View.GONE);
            }
        }
    }   // end updatePlayPauseButtons

    private void setCurrentTimeText(String text)
    {
        // Looked up lazily and cached; the blink timer uses the same field.
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    /**
     * Same lazy lookup as the current-time view.
     */
    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            // A single Toast is reused, so quick mode toggles replace the shown text instead of
            // queueing several toasts.
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * True only when a service is bound, this screen has a playlist, and the service's playlist
     * matches it; almost every UI update checks this first.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        // Playlists are compared with isSameAs, not by reference.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Stored in the activity's own preferences, not the shared mode file, and only once the layout
     * manager exists.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            // NO_POSITION, when no row is fully visible, is stored as 0.
            int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisibleItem == RecyclerView.NO_POSITION)
            {
                firstVisibleItem = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            SharedPreferences.Editor editor;
            if (prefs != null)
            {
                editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", firstVisibleItem);
                    if (playlist != null)
                    {
                        // The playback state name and current index are stored only when there is
                        // a playlist; the list index is stored always.
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331041.PlaylistManager.action.SAVE", null, this, Audio331041_PlaylistManager.class);
        saveIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331041_playlist.json");
        // The manager reads the playlist from this static slot, so it must be set before the save
        // intent is sent.
        Audio331041_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Fills the trackInfo fields shown by dialog 2. Artist, album and year are always blanked, and
     * the description comes from the item.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String shoutcast;

        // The empty metadata object is compared by reference, so only the shared empty instance
        // counts as no data.
        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lf = System.getProperty("line.separator");

            // A stream song title is appended below the item title after two line separators.
            if (metadata.getSongTitle().length() > 0)
            {
                trackInfoTitle = item.title + lf + lf + metadata.getSongTitle();
            }
            else
            {
                trackInfoTitle = item.title;
            }

            // A status of 0 keeps the offline text; any other value shows online.
            int statusResId = R.string.metadata_status_offline;
            // A status of 0 shows the offline text. Any other value shows online.
            if (metadata.status != 0)
            {
                statusResId = R.string.metadata_status_online;
            }
            // The status block has five lines joined by the system line separator: status, current
            // and unique listeners, peak, maximum, then bitrate.
            shoutcast = getString(statusResId);
            shoutcast += lf;
            shoutcast += getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners));
            shoutcast += lf;
            shoutcast += getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners));
            shoutcast += lf;
            shoutcast += getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners));
            shoutcast += lf;
            shoutcast += getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
        }
        else
        {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;

        // These are blanked on every fill, so onPrepareDialog always hides the artist, album and
        // year rows.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        // The fetch state is cleared at once, before the posted runnable runs, so a cancel in
        // between finds no task to stop.
        trackInfoTask = null;
        trackInfoItem = null;

        if (uiHandler != null)
        {
            // Dialog work is posted to the UI thread, because fetch results can arrive from a
            // background thread.
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    // The progress dialog is removed first; the fields are then filled and the
                    // scroll reset before showDialog(2) triggers onPrepareDialog.
                    removeDialog(3);
                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }

    }   // end showTrackInfo

    /**
     * The steps the track-info helpers (Audio331041$16 to $19) take on this screen:
     * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets
     * the finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    void handleTrackMetadata(AudioItem item, TrackMetadata metadata)
    {
        showTrackInfo(item, metadata);
    }

    /**
     * Forgets the finished lookup without touching either dialog.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    /**
     * The next onPrepareDialog for id 2 scrolls the info to the top.
     */
    void scrollTrackInfoToTop()
    {
        trackInfoScrollY = 0;
    }

}   // end class Audio331041
