/*
 * Shows a list of audio tracks in a RecyclerView, with music controls above it, and plays them by
 * sending action intents to a bound AudioService. A plain playlist is built at once from resource
 * arrays. An expandable one is loaded or expanded by Audio331046_PlaylistManager, whose broadcasts
 * hand the finished list back so the activity can share it with the service and the adapter.
 * Service broadcasts about state, position, title and errors update the seek bar, the time texts,
 * the title and the play/pause buttons, but only while the service plays this activity's playlist.
 * Per-item context menus can set a track as ringtone, notification or alarm sound after
 * write-settings and storage permission steps, share it, manage cached downloads, or load track
 * info into a progress dialog and then an info dialog. Repeat and shuffle modes are kept in a
 * shared preferences file and pushed to both the local playlist and the service.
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
 * An activity that shows and plays an audio playlist.
 */
public class Audio331046 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean enabled = true;
    /**
     * Background color taken from onToolbarSwatchReady when it reports a color other than -1; that
     * method also paints the music controls with it.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle. It is saved under "StatusText" and restored in onCreate,
     * and the service receiver compares it with the no_track string to decide whether a stopped
     * state blanks the title.
     */
    private String statusText;

    /**
     * AudioCacheService binder.
     */
    private AudioCacheService cacheService;

    /**
     * True if AudioCacheService is bound.
     */
    private boolean cacheBound;

    /**
     * AudioService binder.
     */
    private AudioService audioService;

    /**
     * Audio service receiver.
     */
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * SetRingtoneService receiver.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * PlaylistManager receiver.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The RecyclerView that shows the playlist.
     */
    protected RecyclerView recyclerView;

    /**
     * Data for the track info dialog.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. onSaveInstanceState reads it from
     * the view while the dialog shows, onPrepareDialog scrolls back to it after layout, and
     * showTrackInfo resets it to 0 for newly loaded info.
     */
    int infoScrollY;
    /**
     * Title shown in the info dialog; a null or empty value shows the track_has_no_title string
     * instead.
     */
    String infoTitle;
    /**
     * Album, artist, year, infoShoutcast and description are filled by fillTrackInfo and restored
     * in onCreate. In onPrepareDialog a null or empty value hides that field's heading, line and
     * text together.
     */
    String infoAlbum;
    String infoArtist;
    String infoYear;
    String infoShoutcast;
    String infoDescription;

    /**
     * Cache managment task.
     */
    private Audio331046.CacheUpdateTask cacheUpdateTask;

    /**
     * The item whose track info is being loaded, and the loading task.
     */
    AudioItem gettingItem;
    /**
     * Running lookup for gettingItem's info. Both are set together when a lookup starts and
     * cleared together when it ends, fails or is cancelled, so the progress dialog's cancel
     * listener acts only while loadTask is non-null.
     */
    TrackInfoTask loadTask;

    /**
     * HTML page from last time reading metadata failed.
     */
    volatile String lastBadHtml;

    /**
     * True if showing the track info dialog.
     */
    boolean showingTrackInfo;

    /**
     * True if playlist is expandable.
     */
    private boolean playlistExpandable;

    /**
     * True if the first track should be played once the playlist and service are ready.
     */
    private boolean pendingRefresh;

    /**
     * True if we are retaining Activity state.
     */
    private boolean retainingInstance;

    /**
     * True if the refresh menu item should have the progress indicator.
     */
    private boolean showRefreshProgress;

    /**
     * True if we have a playlist which is expandable or is persisted, so we should show the Refresh item.
     */
    private boolean needRefreshAction;

    /**
     * The Playlist to play.
     */
    private Playlist playlist;

    /**
     * Helper class for loading cache info.
     */
    private PlaylistLoadTask cacheLoader;

    /**
     * App info resource id.
     */
    int appInfoId = -1;

    /**
     * The Toolbar Menu item for refreshing playlist.
     */
    private MenuItem refreshItem;

    /**
     * RecyclerView layout manager.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Pending setSoundWithPermission request.
     */
    private int pendingRequest = -1;
    /**
     * Track index paired with pendingRequest; -1 means nothing is pending. Both are stored before
     * a permission or write-settings prompt so the result callbacks can finish the same request,
     * and both are reset together afterwards.
     */
    private int pendingIndex = -1;

    /**
     * The player type to play.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Single Toast instance.
     */
    private Toast toast = null;

    /**
     * Foreground color of the Toolbar.
     */
    private int themeColor = -536870913;

    /**
     * Color for unselected indicator icons.
     */
    private int indicatorColor = -536870913;

    /**
     * The SeekBar widget of music controls.
     */
    private SeekBar seekBar;

    /**
     * The current time of music controls.
     */
    private TextView currentTimeView;

    /**
     * The total time of music controls.
     */
    private TextView totalTimeView;

    /**
     * The track title of music controls.
     */
    private TextView titleView;

    /**
     * The play button of music controls.
     */
    private ImageButton playButton;

    /**
     * The pause button of music controls.
     */
    private ImageButton pauseButton;

    /**
     * True if AudioService is bound.
     */
    private boolean playerBound = false;

    /**
     * True if AudioService is binding.
     */
    private boolean playerBinding = false;

    /**
     * True if setting ringtone is allowed.
     */
    private boolean ringtoneAllowed = true;

    /**
     * True if setting notification sound is allowed.
     */
    private boolean notificationAllowed = true;

    /**
     * True if setting alarm sound is allowed.
     */
    private boolean alarmAllowed = true;

    /**
     * True if sharing is allowed.
     */
    private boolean shareAllowed = false;

    /**
     * True if share menu item should be visible
     */
    private boolean shareVisible = false;

    /**
     * True to blink current time view when paused.
     */
    private boolean blinkOn = false;

    /**
     * Handler for posting to the UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Rotation of the default display when the Activity was created.
     */
    private int displayRotation = -1;

    /**
     * AudioService connection.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Runs once binding completes. It refreshes the controls and restarts the paused blink,
        // then reconciles playlists. If the service already holds a non-empty playlist that
        // isSameAs ours, the activity adopts the service's instance so the list shows the
        // service's current track. If the service holds none or an empty one, ours is handed over
        // without auto-play. A different non-empty playlist in the service is left as it is.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // The binder carries a reference to the service; the cast expects the bound service to
            // return a ServiceBinder.
            audioService = (AudioService) ((ServiceBinder) rawBinder).serviceReference.get();
            playerBound = true;
            updateSeekBar();
            // A service that is already paused makes the time text start blinking at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist temp = audioService.getPlaylist();
                if (temp != null && temp.size() != 0) {
                    if (playlist.isSameAs(temp)) {
                        // Replacing the field with the service's object makes later isSameAs
                        // checks and index reads use the list the service itself advances.
                        playlist = temp;
                        // The start position is reset to 0 and auto-play turned off before any
                        // play request is made.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(temp);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // pendingRefresh is set only when the activity starts without saved state.
                // Clearing it here, whether or not playTrack(0) ran, keeps a later reconnect from
                // restarting the first track. updateAdapter clears the same flag, so only one of
                // the two paths auto-plays.
                if (pendingRefresh) {
                    // Computed before a possible playTrack, which hands our playlist to the
                    // service. Example: the service is paused on another playlist, so
                    // playingThisPlaylist is false and track 0 starts; the service is paused on
                    // this playlist, so nothing starts and the paused track is kept.
                    boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                        playTrack(0);
                    }
                    pendingRefresh = false;
                }
            }
            // Modes come from preferences, so the indicators show the saved choice whatever
            // playlist the service holds.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Only the bound flag is cleared here; audioService keeps its last reference and is
            // set to null in onDestroy.
            playerBound = false;
        }
    };

    /**
     * AudioCacheService connection.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder rawBinder) {
            // Once the cache service is bound it is asked to queue a save under
            // "Audio331046_cache.dat".
            cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceReference.get();
            cacheBound = true;
            cacheService.queueSave("Audio331046_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheLoader = null;
        }
    };

    /**
     * Blinks the current time text if playback is paused.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick flips the current time text between visible and invisible, which makes the
            // time blink while paused; every caller that stops the blinker sets the view visible
            // again.
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Periodically updates the SeekBar widget.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position, refreshes the seek bar and time text, and reposts itself
        // after 1000 ms while the service is playing. Once playback stops the chain ends until
        // updateSeekBar posts it again.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 from the service means there is no position, and the time
                    // is shown as 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * A listener for observing particular broadcasts from an AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless the service's playlist isSameAs this activity's, so
         * playback of another playlist leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                // The STATE extra holds a PlaybackState name, and valueOf turns it back into the
                // enum.
                switch (AudioService.PlaybackState.valueOf(string)) {
                    // Preparing resets the controls for a new track: the title comes from the
                    // service, the pause button shows, blinking stops, and progress and time go to
                    // zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinker != null && currentTimeView != null) {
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
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    // seekBar is nulled in onStop, so it is looked up again before being reset to
                    // zero.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinker != null && currentTimeView != null) {
                            blinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // Blanks the title after a stop unless it already shows the no_track
                        // string.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }
                // Redraws every row after any state change.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts carry the new position in SEEK_POSITION, and both the seek
                // bar and the time text follow it.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                // A missing or empty text is shown as the no_track string. A non-empty text that
                // arrives while the service is stopped is blanked, unless the title already shows
                // no_track.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                // Of the remaining actions only ERROR reaches this point; its message replaces the
                // title when present, while TRACK_CHANGED falls through without action.
                String error = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * A listener for observing particular broadcasts from an AudioCacheService.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A listener for RingtoneSet and ToneSet broadcasts.
     */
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
     * A listener for PlaylistManager broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Receives the playlist manager's results. LOADED and EXPANDED take the manager's current
         * playlist, keep the saved repeat and shuffle modes, and share the list with the service
         * and the adapter. LOADED also saves it and refreshes the seek bar, while EXPANDED stops
         * the refresh indicator. NOT_LOADED starts an expansion instead, and an ERROR with status
         * ERROR_EXPANDING stops the indicator.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the field is replaced: the new list goes to the service only if
                // the service has no playlist or still holds the one this activity showed before.
                boolean play = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist local = Audio331046_PlaylistManager.getCurrentPlaylist();
                if (local != null) {
                    playlist = local;
                    // Modes are read from preferences before the swap and written onto the new
                    // list, so a reload keeps the user's choices.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the loaded list back through the manager, which also makes it the
                    // manager's current playlist.
                    savePlaylist();
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the time starts blinking to
                    // match.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinker != null) {
                            blinker.start();
                        }
                    }
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved could be loaded, so the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh indicator, which the EXPANDED or error
                // broadcast later stops.
                expandPlaylist();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean play = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist local = Audio331046_PlaylistManager.getCurrentPlaylist();
                if (local != null) {
                    playlist = local;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylistWithService(playlist);
                    updateAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if (play) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // Runs even when the manager has no playlist, so the indicator stops after every
                // expansion broadcast.
                stopRefreshAnimation();
            } else if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The error status is read from the STATUS extra, and only ERROR_EXPANDING changes
                // the screen.
                String string = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                if (string != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(string);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_LOADING:
                            break;
                        case ERROR_SAVING:
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Hands a newly loaded playlist to the service, keeping the service's current track selected.
     * @param loaded the newly loaded playlist.
     */
    private void syncPlaylistWithService(Playlist loaded) {
        // Needs both a bound service and a list. With no playlist in the service, the new list is
        // handed over as it is. Otherwise, when the service's list differs from the field
        // playlist, the new list is handed over only if it isSameAs the service's list, with its
        // current index moved to the service's current item.
        if (audioService != null && loaded != null) {
            Playlist temp = audioService.getPlaylist();
            if (temp != null) {
                Playlist.prepare();
                // Callers assign the loaded list to the field first, so this compares the
                // service's list with the new one.
                if (!temp.isEqualTo(playlist)) {
                    if (!temp.isSameAs(loaded)) {
                        return;
                    }
                    // try to find the same as current audio item
                    int playing = temp.getCurrentIndex();
                    if (playing == -1 || !AudioItem.areSame(temp.getItem(playing), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            playing = loaded.indexOf(item);
                            if (playing == -1) {
                                playing = loaded.indexOfUri(item.uri);
                            }
                        } else {
                            playing = -1;
                        }
                    }
                    if (loaded.isValidIndex(playing)) {
                        loaded.setCurrentIndex(playing);
                    }
                }
                // The new list takes the service's playback state, which savePlaylistState later
                // stores as "playerState".
                loaded.playbackState = audioService.getState();
            }
            audioService.setPlaylist(loaded);
            audioService.startPosition = 0;
        }
    }

    /**
     * Gets the analytics event name.
     * @return the analytics event name.
     */
    private static String getEventName() {
        // Yields "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Gets the name of the activity for analytics.
     * @return the activity name for analytics.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331046_activity_title);
    }

    /**
     * Gets the type of activity for analytics.
     * @return the activity type for analytics.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Indicates whether we need to handle a custom Toolbar color.
     * @return true if a custom Toolbar color is needed.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Gets the fully-qualified names of this Activity's parent Activity classes.
     * @return names of parent Activity classes.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Gets the current playlist repeat mode.
     * @return the current playlist repeat mode.
     */
    private Playlist.RepeatMode getRepeatMode() {
        // Reads the saved mode from the shared "REPEAT_MODE" preference, with OFF as the default.
        // The playlist's or the service's mode is used only when no preferences object is
        // returned. valueOf throws IllegalArgumentException for a stored name that is not a
        // RepeatMode constant.
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String string = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(string);
        }
        if (mode == null) {
            mode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            }
        }
        return mode;
    }

    /**
     * Gets the current playlist shuffle mode.
     * @return the current playlist shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        // Reads the saved mode from the shared "PLAYLIST_MODE" preference, with SEQUENTIAL as the
        // default. The playlist's or the service's mode is used only when no preferences object is
        // returned, and valueOf throws IllegalArgumentException for an unknown stored name.
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String string = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(string);
        }
        if (mode == null) {
            mode = Playlist.ShuffleMode.SEQUENTIAL;
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            }
        }
        return mode;
    }

    /**
     * Gets the SharedPreferences for the Activity.
     * @return the SharedPreferences for the Activity.
     */
    private SharedPreferences getPrefs() {
        // This one app-private file holds the repeat and shuffle modes. savePlaylistState and
        // updateAdapter use the activity's own getPreferences store instead.
        return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Indicates if the Back button or HomeAsUp button should be shown.
     * @return true if the back button should be shown.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Indicates if the parent Activity is reachable.
     * @return true if the parent Activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * One helper instance is shared by every instance of this activity.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * Indicates whether the Toolbar should be enabled.
     * @return true if the Toolbar should be enabled.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Handles the return from the write settings screen and continues a pending sound request.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettings passes to startActivityForResult. If
        // write-settings access was granted and a request is pending, the same sound request
        // continues, which may then ask for storage permission. Otherwise the pending request is
        // dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingRequest != -1 && pendingIndex != -1) {
                    setSoundWithPermission(pendingRequest, pendingIndex);
                }
            } else {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Handles the Back button.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles clicks for objects in the view.
     * @param view the view whose object was clicked.
     */
    @Override
    public void onClick(View view) {
        int id;
        if (view != null) {
            id = view.getId();
            // Play hands the activity's playlist to the service and asks it to play the playlist's
            // current index, or 0 without a playlist, with player type 0.
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                // When the service plays this playlist, the service moves to the previous track.
                // Otherwise only the local list's current index moves and the rows are redrawn,
                // without starting playback.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                // Same split as previous, with the local advance counted as MANUAL.
                if (isPlayingThisPlaylist()) {
                    startService(new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
                Playlist.ShuffleMode mode = getShuffleMode();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast at
                // each step.
                Playlist.RepeatMode mode = getRepeatMode();
                switch (mode) {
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
     * Handles a context item selection.
     * @param item the context item selected.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the playlist position the item was added with, and the group id picks the
        // action; groups 1, 2, 3, 4 and 6 are added by onCreateItemContextMenu. Each listed group
        // ends by returning true, even when its action was skipped. Only an unlisted group or an
        // id of -1 reaches the superclass.
        int id = item.getItemId();
        if (id != -1) {
            int groupId = item.getGroupId();
            // Groups 1 to 3 map to ringtone, notification and alarm. Without write-settings access
            // the request is parked and the settings screen is offered; with it,
            // setSoundWithPermission checks storage permission next.
            if (groupId == 1) {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, id);
                    } else {
                        requestWriteSettings(1, id);
                    }
                    return true;
                }
            } else if (groupId == 2) {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, id);
                    } else {
                        requestWriteSettings(2, id);
                    }
                    return true;
                }
            } else if (groupId == 3) {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, id);
                    } else {
                        requestWriteSettings(3, id);
                    }
                    return true;
                }
            } else if (groupId == 4) {
                // Shares the item's formatted text as plain text through ACTION_SEND; a missing
                // item or playlist only shows a toast.
                if (shareAllowed) {
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem item2 = playlist.getItem(id);
                        if (item2 != null) {
                            String text = buildNowPlayingText(item2);
                            // Falls back to a listening_to text built with the app name.
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                        return true;
                    }
                }
            } else if (groupId == 6) {
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        item2.type.isLiveStream();
                        gettingItem = item2;
                        showDialog(3); // shows the progress dialog while track info loads
                    }
                }
            } else if (groupId == 11) {
                // Group 11 downloads a cacheable item that is not a live stream, with the autoplay
                // flag true. It goes through the bound cache service when there is one, or else
                // through a DOWNLOAD intent to AudioCacheService.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item2.uri, false, true);
                        } else {
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item2.uri);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            } else if (groupId == 12) {
                // Group 12 starts the same download with autoplay false.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null && item2.isCacheable() && !item2.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(item2.uri, false, false);
                            return true;
                        }
                        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item2.uri);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                        startService(intent);
                        return true;
                    }
                }
            } else if (groupId == 13) {
                // Group 13 cancels a download, and only through a bound cache service.
                if (playlist != null && cacheService != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        cacheService.cancelDownload(item2.uri);
                        return true;
                    }
                }
            } else if (groupId == 14 || groupId == 15) {
                // Groups 14 and 15 both play the track at the item's position.
                playTrack(id);
                getEventName();
                getActivityTitleForAnalytics();
            } else if (groupId == 16) {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio331046.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            } else if (groupId == 17) {
                if (audioService != null && playlist != null) {
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio331046.this, audioService.getClass());
                        startService(intent);
                        return true;
                    }
                }
            } else if (groupId == 18) {
                // Group 18 restarts an item from 0. If the item is this playlist's current track
                // in the service, the service also seeks to 0; the cache service's stored progress
                // for the uri is reset when it is bound. Rows are redrawn only if something
                // changed.
                if (audioService != null && playlist != null) {
                    boolean needUpdate = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                        }
                        needUpdate = true;
                    } else {
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            needUpdate = true;
                        }
                    }
                    if (needUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        return true;
                    }
                }
            } else if (groupId == 19) {
                // Group 19 deletes the cached file, through the bound service or through a DELETE
                // intent.
                if (playlist != null) {
                    AudioItem item2 = playlist.getItem(id);
                    if (item2 != null) {
                        if (cacheService != null) {
                            cacheService.deleteCachedFile(item2.uri);
                            return true;
                        } else {
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item2.uri);
                            startService(intent);
                            return true;
                        }
                    }
                }
            } else {
                return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Called when the Activity starts. This implementation manages the playlist.
     * @param savedInstanceState the saved instance state, or null if none is available.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // call through to AndromoActivity
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio331046_activity_title);
        // The music controls are inflated into the stub. NO_ID keeps the inflated root under its
        // own id instead of giving it the stub's.
        ViewStub musicControls = (ViewStub)findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.music_controls);
            musicControls.setInflatedId(View.NO_ID);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }
        // Buttons are cached in fields and looked up once; updatePlayPauseButtons uses the same
        // lazy lookup.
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
        ImageButton button = (ImageButton)findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton)findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }
        // The layout must contain the recycler view. It is used without a null check here and in
        // many handlers.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // -1 marks the app info id as not yet looked up.
        if (appInfoId == -1) {
            appInfoId = AppInfo.getAppId(this);
        }
        boolean isInfoChanging = false;
        // Restores the state written by onSaveInstanceState. The keys, including "LastBad7Html",
        // must match on both sides.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isInfoChanging = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // onSaveInstanceState stores this item only while a lookup is running.
            gettingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A lookup that was running when the activity went away also counts as info in
            // progress.
            if (gettingItem != null) {
                isInfoChanging = true;
            }
            infoTitle = savedInstanceState.getString("TrackInfoTitle");
            infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            infoArtist = savedInstanceState.getString("TrackInfoArtist");
            infoYear = savedInstanceState.getString("TrackInfoYear");
            infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            infoDescription = savedInstanceState.getString("TrackInfoDescription");
            infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            // The refresh flags are restored so onCreateOptionsMenu can rebuild the refresh item
            // and a pending indicator.
            showRefreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start auto-plays the first track. The flag is consumed by updateAdapter or
        // onServiceConnected, whichever of them finds both a playlist and a service.
        pendingRefresh = savedInstanceState == null;
        // When the manager is idle, an expandable playlist is requested from it and arrives later
        // through PlaylistManagerReceiver, while a plain one is built at once from the resource
        // arrays and shown.
        if (!Audio331046_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331046_track_types, R.array.Audio331046_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The load uses a maximum age of 86,400,000 ms (1000 × 60 × 60 × 24, one day), or
                // 0 while the info dialog is showing or being prepared.
                boolean load = !showingTrackInfo && !isInfoChanging;
                loadPlaylist(load ? 1000 * 60 * 60 * 24 : 0);
            } else {
                // The path, expand mode, modes and class name match what expandPlaylist builds.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio331046/playlist_810944_633959_331046";
                Playlist.PlaylistExpander expander = builder.withResources(this, R.array.Audio331046_track_files, R.array.Audio331046_track_titles, R.array.Audio331046_track_descriptions, R.array.Audio331046_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                playlist = expander.build();
                updateAdapter();
            }
        } else {
            // While the manager is already loading or expanding, its broadcast will deliver the
            // playlist. A fresh start only works out whether the refresh action is needed, and a
            // running expansion shows the indicator.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331046_track_types, R.array.Audio331046_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio331046_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is shown.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        // The content ad goes into contentAdLayout, and onDelayedAdLoad requests it again later.
        AdManager.loadContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            // The rotation at creation is kept in displayRotation.
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors take its colors from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch.
        applyThemeColors(-1);
    }

    /**
     * Called to retrieve per-instance state from an activity before being killed so that the state can be restored in onCreate(Bundle) or onRestoreInstanceState(Bundle).
     * @param outState state that will be needed to restore state in onCreate or onRestoreInstanceState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // call through to AndromoActivity
        super.onSaveInstanceState(outState);
        if (gettingItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog only while it shows. Otherwise it is not
        // written, and onCreate falls back to 0.
        if (showingTrackInfo && infoView != null) {
            View scrollView = infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                infoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", infoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", infoTitle);
        outState.putString("TrackInfoAlbum", infoAlbum);
        outState.putString("TrackInfoArtist", infoArtist);
        outState.putString("TrackInfoYear", infoYear);
        outState.putString("TrackInfoShoutcast", infoShoutcast);
        outState.putString("TrackInfoDescription", infoDescription);
        outState.putBoolean("StartProgressWhenActionReady", showRefreshProgress);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Creates the track info dialog and the progress dialog shown while track info loads.
     * @param id the id of the Dialog.
     * @return the newly created Dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track info view and dialog 3 is the progress spinner shown while info
        // loads. The dialog 2 button and cancelling it both clear showingTrackInfo.
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // infoView is kept so that onPrepareDialog and onSaveInstanceState can reach its
                // child views.
                infoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this).setCancelable(true).setView(infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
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
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // removeDialog drops the cached dialog, so the next showDialog(3) creates
                        // it anew.
                        if (loadTask != null) {
                            loadTask.cancel(true);
                            loadTask = null;
                            gettingItem = null;
                            Audio331046.this.removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Fills the track info dialog, or starts loading the track info.
     * @param id the id of the Dialog.
     * @param dialog the Dialog to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // Dialog 2 is filled only while showingTrackInfo is set and the view exists. The title
        // falls back to track_has_no_title. Every other field shows its heading, line and text
        // when non-empty and hides all three otherwise.
        if (id == 2) {
            if (showingTrackInfo && infoView != null) {
                TextView titleText = (TextView)infoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(infoTitle != null && infoTitle.length() > 0 ? infoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeading = infoView.findViewById(R.id.artist_heading);
                View artistLine = infoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)infoView.findViewById(R.id.artist_text);
                if (infoArtist != null && infoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(infoArtist);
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
                View albumHeading = infoView.findViewById(R.id.album_heading);
                View albumLine = infoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)infoView.findViewById(R.id.album_text);
                if (infoAlbum != null && infoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(infoAlbum);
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
                View yearHeading = infoView.findViewById(R.id.year_heading);
                View yearLine = infoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)infoView.findViewById(R.id.year_text);
                if (infoYear != null && infoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(infoYear);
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
                View shoutcastHeading = infoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = infoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)infoView.findViewById(R.id.shoutcast_text);
                if (infoShoutcast != null && infoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(infoShoutcast);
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
                View descriptionHeading = infoView.findViewById(R.id.description_heading);
                View descriptionLine = infoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)infoView.findViewById(R.id.description_text);
                if (infoDescription != null && infoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(infoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The saved offset is restored only when the description is shown; the
                        // post lets layout finish first.
                        final ScrollView scrollView = (ScrollView)infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // restore the scroll position once the layout is done
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, infoScrollY);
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
        } else if (id == 3) {
            // For dialog 3 the lookup depends on the item. A live stream uses Downloader unless
            // its uri equals lastBadHtml, in which case empty metadata is shown at once. An asset
            // uses AssetInfoTask on its file descriptor, and any other item uses RemoteInfoTask.
            final AudioItem requestedItem = gettingItem;
            if (requestedItem != null) {
                if (requestedItem.type.isLiveStream()) {
                    // Example: if lastBadHtml holds this stream's uri, differsFromLastBad returns
                    // false and the stream is not fetched again.
                    if (differsFromLastBad(requestedItem.uri)) {
                        gettingItem = requestedItem;
                        Downloader task = new Downloader(new ItemDownloadListener(this, requestedItem));
                        loadTask = task;
                        task.execute(new String[]{requestedItem.uri});
                        return;
                    }
                    showTrackInfo(requestedItem, TrackMetadata.empty());
                    return;
                }
                gettingItem = requestedItem;
                // For items that are not streams the listener shows the tags the task read.
                ItemTrackInfoListener listener = new ItemTrackInfoListener(this, requestedItem);
                if (requestedItem.isAsset()) {
                    AssetInfoTask task = new AssetInfoTask(listener);
                    loadTask = task;
                    try {
                        String uri = requestedItem.uri;
                        String folder = (playlist != null) ? playlist.folder : null;
                        // Assets are opened under the playlist's folder when it is set: folder "a"
                        // and uri "b.mp3" open "a/b.mp3", while a null or empty folder opens the
                        // uri as it is.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        loadTask = null;
                        gettingItem = null;
                        // The removal is posted, so it runs after onPrepareDialog has returned,
                        // not during the preparation of the same dialog. The dialog still opens,
                        // with the item's own title and description.
                        if (handler != null) {
                            handler.post(new ShowItemInfoRunnable(this, requestedItem));
                        }
                        return;
                    }
                }
                RemoteInfoTask task = new RemoteInfoTask(listener);
                loadTask = task;
                task.execute(new String[]{requestedItem.uri});
                return;
            }
            // There is no item to load, for example after recreation with nothing pending, so the
            // progress dialog is closed and the failure is told.
            if (handler != null) {
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Initializes the app options menu.
     * @param menu the menu to be initialized.
     * @return true if the menu is to be displayed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // The share item stays only when shareVisible is set; otherwise it is removed from the
        // menu.
        if (shareVisible) {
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
        // refreshItem is captured for the animation helpers. A start requested before the menu
        // existed, kept in showRefreshProgress, is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (showRefreshProgress) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad once ads may be shown.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Called to cleanly terminate the Activity. Cancels the track info task and releases references.
     */
    @Override
    protected void onDestroy() {
        // call through to AndromoActivity
        super.onDestroy();
        // Cancels any running lookup and drops the references. The service connection and the
        // receivers are released in onStop.
        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
        gettingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Handles Options Menu item selection.
     * @param item the selected menu item.
     * @return true if the item selection is handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode goToMode;
        int id = item.getItemId();
        switch (id) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // Saves the list position, then has the manager rebuild the playlist from the resource
            // arrays.
            case R.id.refresh:
                savePlaylistState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Repeat items need a playlist; without one they pass to the superclass.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    goToMode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(goToMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    goToMode = Playlist.RepeatMode.OFF;
                    setRepeatMode(goToMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    goToMode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(goToMode, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.share:
                // Example: the service's text is "Song" and its current item is remote, so the
                // result is the listening_to text for "Song", a space, and the item uri. With no
                // track in the service, the playlist's current item is formatted instead. An empty
                // result falls back to the app name.
                String nowPlaying = "";
                if (audioService != null && audioService.hasTrack()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 &&
                        !text.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, text);
                    }
                    AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isRemote()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }
                        nowPlaying += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to, AppInfo.getAppName(this, appInfoId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                handled = true;
                break;
            // Shuffle items return false after applying the mode, so the superclass also gets
            // them.
            case R.id.shuffle_mode_off:
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, null);
                handled = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass()));
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        // Items not handled here go to the superclass.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * Called when the Activity pauses. Saves the list position.
     */
    @Override
    protected void onPause() {
        super.onPause();
        // Stores the list position and the playlist state each time the activity pauses.
        // retainingInstance is reset here and set only in onRetainCustomNonConfigurationInstance.
        savePlaylistState();
        retainingInstance = false;
    }

    /**
     * Populates the Options Menu so that it indicates the current settings.
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu(Menu).
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                // Checks the submenu item that matches the saved shuffle mode.
                int resId = Playlist.ShuffleMode.SEQUENTIAL == getShuffleMode() ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem modeItem = submenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        shuffleItem = menu.findItem(R.id.repeat_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                int resId;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // A mode with no matching case checks the OFF item.
                switch (repeatMode) {
                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem modeItem = submenu.findItem(resId);
                if (modeItem != null) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles permission requests.
     *
     * @param requestCode  The request code passed in requestPermissions(android.app.Activity, String[], int)
     * @param permissions  The requested permissions. Never null.
     * @param grantResults The grant results for the corresponding permissions which is either PERMISSION_GRANTED or PERMISSION_DENIED. Never null.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the request types that setSoundWithPermission passes to
        // requestPermissions. A grant continues with pendingIndex, while a denial or an empty
        // result drops it. The pending values are cleared in every case.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSoundForTrack(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Called after onStop() when the current activity is being re-displayed to the user (the user has navigated back to it).
     * It will be followed by onStart().
     */
    @Override
    protected void onRestart() {
        // call through to AndromoActivity
        super.onRestart();
        // Only expandable playlists are refreshed. An EXPANDED status triggers a new expansion and
        // a SAVED one reloads with the one-day maximum age; other statuses leave the list alone.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio331046_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000 * 60 * 60 * 24);
            }
        }
    }

    /**
     * This method is called after onStart() when the activity is being re-initialized from a previously saved state, given here in savedInstanceState.
     * Most implementations will simply use onCreate(Bundle) to restore their state, but it is sometimes convenient to do it here after all of the initialization has been done
     * or to allow subclasses to decide whether to use your default implementation.
     * @param savedInstanceState the last saved instance state of the Activity.
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // call through to AndromoActivity
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Called when the Activity resumes.
     */
    @Override
    protected void onResume() {
        // call through to AndromoActivity
        super.onResume();
    }

    /**
     * Called when the Activity gets and retains a non-configuration instance.
     * @return the non-configuration instance that the Activity retained.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being kept across a configuration change; onPause resets the
        // flag.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Called when the Activity starts. Binds the AudioService and registers the receivers.
     */
    @Override
    protected void onStart() {
        // call through to AndromoActivity
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);
        // playerBinding blocks a second bind while the first is still connecting. Both flags are
        // cleared in onStop after an unbind.
        if (!playerBound && !playerBinding) {
            playerBinding = true;
            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
            int type = 0;
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", type);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is registered only when its field is null, and onStop unregisters and
        // nulls it, so each start and stop cycle registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter1 = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            filter1.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter1.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            filter1.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            filter1.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            filter1.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter1);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter filter3 = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            filter3.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            filter3.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, filter3);
            }
        }
        if (playlistReceiver == null) {
            IntentFilter filter4 = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter4.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter4.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter4.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter4.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.broadcast.ERROR");
            filter4.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter4);
            }
        }
        // Refreshes the controls at once; if the service is not bound yet, onServiceConnected does
        // this again.
        updateSeekBar();
    }

    /**
     * Called when the Activity stops.
     */
    @Override
    protected void onStop() {
        // call through to AndromoActivity
        super.onStop();
        // An expandable playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio331046_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }
        // Unbinds only after a completed bind; a bind still in progress keeps playerBinding set.
        if (playerBound) {
            unbindService(playerConnection);
            playerBound = false;
            playerBinding = false;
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
        // With these views nulled, the next start looks them up again, and updateSeekBar reloads
        // the title from the service.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Called after the Toolbar color has been determined.
     * @param rgb the Toolbar background color, or -1 if there is none.
     * @param contrast the color for the music controls on that background.
     */
    @Override
    protected void onToolbarSwatchReady(int rgb, int contrast) {
        // -1 means there is no toolbar color, so the music controls keep their background, but the
        // contrast color is still applied.
        if (rgb != -1) {
            toolbarColor = rgb;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(contrast);
    }

    /**
     * Gets a string with information about the item as formatted for sharing.
     * @param item the AudioItem to get data from.
     * @return a String with the compiled data.
     */
    private String buildNowPlayingText(AudioItem item) {
        // Example: title "Song", artist "A", no album and year "1999" give "Song (A, 1999)", plus
        // a space and the uri if the item is remote. With no title, the uri alone is used. The
        // result is always wrapped in the listening_to string, even when it is empty.
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // Parts are joined with ", " in the order artist, album, year, and empty ones are
                // skipped.
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                if (item.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                text = title;
            } else {
                String location = item.uri;
                if (location != null && location.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    /**
     * Fills the track info fields from an item and its stream metadata.
     * @param item the item to show.
     * @param metadata the stream metadata, or the empty metadata if none.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata) {
        String details;
        // Metadata that is the TrackMetadata.empty() instance counts as none, and the dialog then
        // shows only the item's title and description.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune". The details state online or offline from the status, then current and
            // unique listeners, peak, maximum and bitrate, one per line.
            String separator = System.getProperty("line.separator");
            infoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            details = new StringBuilder()
                    .append(getString(metadata.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(metadata.bitrate))).toString();
        } else {
            infoTitle = item.title;
            details = "";
        }
        infoShoutcast = details;
        // Artist, album and year are blanked, so the info dialog hides those fields.
        infoArtist = "";
        infoAlbum = "";
        infoYear = "";
        infoDescription = item.description;
    }

    /**
     * Closes the progress dialog and shows the track info dialog.
     * @param item the item to show.
     * @param metadata the stream metadata of the item.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        // Clears the lookup state at once. Then, on the handler's thread, it closes the spinner,
        // fills the fields and shows dialog 2 at scroll offset 0, whatever thread called it.
        loadTask = null;
        gettingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    Audio331046.this.removeDialog(3);
                    fillTrackInfo(item, metadata);
                    infoScrollY = 0;
                    showingTrackInfo = true;
                    Audio331046.this.showDialog(2);
                    differsFromLastBad(item.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (ItemDownloadListener, ItemTrackInfoListener,
     * ShowItemInfoRunnable) take on this screen: handleTrackMetadata hands a stream's status to
     * showTrackInfo, resetTrackInfo forgets the finished lookup, scrollTrackInfoToTop opens the
     * info at its top.
     */
    static void handleTrackMetadata(Audio331046 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    /**
     * Clearing both fields makes the spinner's cancel listener do nothing, because it acts only
     * when loadTask is non-null.
     */
    static void resetTrackInfo(Audio331046 activity) {
        activity.loadTask = null;
        activity.gettingItem = null;
    }

    static void scrollTrackInfoToTop(Audio331046 activity) {
        activity.infoScrollY = 0;
    }

    /**
     * Sets a sound type for a track if we have permission.
     * @param requestType the sound type requested.
     * @param trackIndex the index of the track to use.
     */
    private void setSoundWithPermission(int requestType, int trackIndex) {
        // Parks the request first so a permission callback can finish it. Without
        // WRITE_EXTERNAL_STORAGE it asks directly, or first explains in a confirm dialog when the
        // platform suggests a rationale, and returns with the request still pending; the request
        // type is used as the request code. With the permission, types 1, 2 and 3 map to ringtone,
        // notification and alarm, and the pending values are cleared.
        int typeRequest = -1;
        pendingRequest = requestType;
        pendingIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (!shouldShowRationale) {
                ActivityCompat.requestPermissions(this, new String[]{ "android.permission.WRITE_EXTERNAL_STORAGE" }, requestType);
            } else {
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                String permission = "android.permission.WRITE_EXTERNAL_STORAGE";
                                // Uses the parked pendingRequest, which holds the request type
                                // stored above.
                                ActivityCompat.requestPermissions(Audio331046.this, new String[] {permission}, pendingRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequest = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                // Dismissing the dialog drops the request in the same way as the negative button.
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequest = -1;
                        pendingIndex = -1;
                    }
                };
                String message = getString(R.string.file_save_permission_request);
                showConfirmDialog(message, listener, cancelListener);
            }
            return;
        }
        switch (requestType) {
            case 1:
                typeRequest = RingtoneManager.TYPE_RINGTONE;
                setSoundForTrack(trackIndex, typeRequest);
                break;
            case 2:
                typeRequest = RingtoneManager.TYPE_NOTIFICATION;
                setSoundForTrack(trackIndex, typeRequest);
                break;
            case 3:
                typeRequest = RingtoneManager.TYPE_ALARM;
                setSoundForTrack(trackIndex, typeRequest);
                break;
            default:
                break;
        }
        pendingRequest = -1;
        pendingIndex = -1;
    }

    /**
     * Applies colors based on the Library theme attributes.
     * @param swatchBackground the color for the music controls. If -1, the color is taken from the toolbar theme.
     */
    private void applyThemeColors(int swatchBackground) {
        // A -1 argument takes the text color of the toolbar theme; if no toolbar theme resolves,
        // themeColor keeps its previous value. The indicators get an inactive variant of
        // themeColor, which the repeat and shuffle indicators use for their off states.
        if (swatchBackground == -1) {
            int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarId != 0) {
                swatchBackground = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarId));
                themeColor = swatchBackground;
            }
        } else {
            themeColor = swatchBackground;
        }
        indicatorColor = themeColor;
        int toolbarId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarId != 0) {
            indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarId), themeColor);
        }
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView)findViewById(R.id.pause);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView track = (TextView)findViewById(R.id.track_title);
        if (track != null) {
            track.setTextColor(themeColor);
        }
        track = (TextView)findViewById(R.id.time_current);
        if (track != null) {
            track.setTextColor(themeColor);
        }
        play = (ImageView)findViewById(R.id.prev);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView)findViewById(R.id.next);
        if (play != null) {
            play.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView)findViewById(R.id.indicator_shuffle);
        if (play != null) {
            play.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        play = (ImageView)findViewById(R.id.indicator_repeat);
        if (play != null) {
            play.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }
        track = (TextView)findViewById(R.id.time_total);
        if (track != null) {
            track.setTextColor(themeColor);
        }
    }

    /**
     * Does nothing.
     */
    @Override
    protected void onUserLeaveHint() {
        // do nothing
    }

    /**
     * Sets the content view for the layout containing the elements to be managed.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Sets the music controls' repeat mode and updates the indicator.
     * @param mode the new repeat mode.
     * @param toastMessage message to show after updating.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
        // The mode goes to the service, the local list, the indicator and the shared preferences,
        // so getRepeatMode returns it from then on. commit writes synchronously before the toast.
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Sets the music controls' shuffle mode and updates the indicator.
     * @param mode the new shuffle mode.
     * @param toastMessage message to show after updating.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
        // Choosing SHUFFLE reshuffles the local list every time it is chosen.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist temp = null;
        if (audioService != null) {
            temp = audioService.getPlaylist();
        }
        if (temp != null) {
            temp.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is reshuffled only when there is no local list or its order
                // differs from the local one, so a list already in the local order is not shuffled
                // a second time.
                if (playlist == null || !temp.hasSameOrder(playlist)) {
                    temp.shuffle();
                }
            }
        }
        updateShuffleIndicator(mode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }
    }

    /**
     * Starts the expand process for the playlist.
     */
    private void expandPlaylist() {
        // Puts a fresh playlist, built the same way as in onCreate, into the manager, then asks it
        // to expand from the four resource arrays and save to "Audio331046_playlist.json". The
        // result arrives as a PLAYLIST_EXPANDED or ERROR broadcast, which stops the indicator
        // started here.
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331046_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio331046/playlist_810944_633959_331046";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio331046_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331046_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331046_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331046_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331046_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331046_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows a message in a Toast.
     * @param message the message to show.
     */
    private void showToast(String message) {
        // One Toast is reused for every message, so each call updates its text and shows it again.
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
     * Saves the list position and the playlist's playback state and current track.
     */
    private void savePlaylistState() {
        // Stores, in the activity's own preferences, the first fully visible row (0 when there is
        // none) and, when there is a playlist, its playback state name and current index.
        // updateAdapter reads "listIndex" back.
        if (layoutManager == null) {
            return;
        }
        int position = 0;
        if (layoutManager != null) {
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == RecyclerView.NO_POSITION) {
                position = 0;
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt("listIndex", position);
                if (playlist != null) {
                    editor.putString("playerState", playlist.playbackState.name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    /**
     * Sets the playlist on the adapter and restores the saved list position.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once, with this activity as its click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331046);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls to the row stored by savePlaylistState, or to 0 when none is stored.
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        // Same auto-play rule as onServiceConnected; whichever of the two runs with both a
        // playlist and a service consumes pendingRefresh.
        if (pendingRefresh && playlist != null && audioService != null) {
            boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingThisPlaylist)) {
                playTrack(0);
            }
            pendingRefresh = false;
        }
    }

    /**
     * Indicates whether service is playing this playlist.
     * @return true if service is playing this playlist.
     */
    private boolean isPlayingThisPlaylist() {
        // False when the service or the playlist is missing; otherwise isSameAs decides.
        boolean result = false;
        if (audioService != null && playlist != null) {
            Playlist other = audioService.getPlaylist();
            result = playlist.isSameAs(other);
        }
        return result;
    }

    /**
     * Sets the music controls repeat indicator off or on.
     * @param repeatMode the Mode of Repeat (OFF, ON ALL TRACKS, ON ONE TRACK).
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int color;
            // OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon
            // in the theme color, and ALL_TRACKS the plain icon with the theme color filter
            // applied last.
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = indicatorColor;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = themeColor;
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = themeColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the music controls shuffle indicator off or on.
     * @param shuffleMode the Mode of Shuffle (SEQUENTIAL or SHUFFLE).
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView indicatorView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = indicatorColor;
                    break;
                // SHUFFLE keeps the current drawable and only switches to the theme color.
                case SHUFFLE:
                    color = themeColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Displays an AlertDialog to get confirmation from the user before committing an action.
     * @param message the message to show.
     * @param clickListener listener to handle the response.
     * @param cancelListener listener to handle a cancel action.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share the same listener, which tells them apart by its which argument.
        new AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Shows the playing status for a playlist.
     * @param shouldPlay true if we should play.
     */
    private void updatePlayPauseButtons(boolean shouldPlay) {
        // Example: with a Playing state while the service plays another playlist, isPlaying is
        // false and the play button stays visible. When both buttons exist, one is shown and the
        // other is gone.
        boolean isPlaying = shouldPlay && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Indicates if a value is set and differs from the one of the last failed metadata read.
     * @param html the value to check.
     * @return true if the value is not null and differs from the last failed one.
     */
    private boolean differsFromLastBad(String html) {
        // A null value never counts as differing.
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Sets the title of the music controls.
     * @param title title of the music controls.
     */
    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the title can be restored after
        // recreation.
        statusText = title;
        if (titleView == null) {
            titleView = (TextView)findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Sets the current time of the music controls.
     * @param currentTime the current time of the music controls.
     */
    private void setCurrentTimeText(String currentTime) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(currentTime);
        }
    }

    /**
     * Sets the total time of the music controls.
     * @param totalTime the total time of the music controls.
     */
    private void setTotalTimeText(String totalTime) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(totalTime);
        }
    }

    /**
     * Plays the track at the specified index of the playlist.
     * @param index the index of the track to play.
     */
    private void playTrack(int index) {
        // The playlist's index moves even when nothing is played. The item is taken from the
        // adapter, so with no adapter or no item at that index nothing starts. Playback goes
        // through a play intent that carries TRACK_INDEX, and titleView is cleared so
        // updateSeekBar sets the new title. If the service is not bound, the same intent is used
        // to bind, and onServiceConnected refreshes the controls.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = (adapter != null) ? (AudioItem)adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!playerBound) {
                playerBinding = true;
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * Starts setting a track as ringtone, notification or alarm sound.
     * @param trackIndex the index of the track to use.
     * @param type the sound type to set.
     */
    private void setSoundForTrack(int trackIndex, int type) {
        // Checks in order: external storage mounted, a playlist, a valid index, not a live stream,
        // and for ringtones a phone radio; each failure shows a toast with its reason. Otherwise
        // SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Indicates if we can write settings.
     * @return true if we can write settings.
     */
    private boolean canWriteSettings() {
        boolean canWrite = true;
        // Settings.System.canWrite exists only from API 23, so earlier versions return true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Asks the user to allow writing system settings.
     * @param requestType the requested Type.
     * @param trackIndex the track index to set to.
     */
    private void requestWriteSettings(int requestType, int trackIndex) {
        // Parks the request, then offers the system write-settings screen for this package; the
        // answer returns to onActivityResult with code 50. Declining or cancelling drops the
        // request.
        pendingRequest = requestType;
        pendingIndex = trackIndex;
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                        Audio331046.this.startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequest = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequest = -1;
                pendingIndex = -1;
            }
        };
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Returns a human-readable string describing a ringtone type.
     * @param type the ringtone type, one of TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * @return a human-readable string describing the ringtone type.
     */
    private String getTypeName(int type) {
        int resourceId;
        // Only the three RingtoneManager types are mapped; any other value throws
        // IllegalArgumentException.
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * Indicates whether the device has a phone radio.
     * @return true if the device has a phone radio or the type cannot be determined.
     */
    private boolean hasTelephony() {
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a phone radio, which keeps the ringtone
        // option available.
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the playlist manager to load the saved playlist.
     * @param maxAge maximum age of the saved playlist in milliseconds.
     */
    private void loadPlaylist(long maxAge) {
        // Asks the manager to load "Audio331046_playlist.json" with the given maximum age; the
        // outcome arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.action.LOAD",
                null, this, Audio331046_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331046_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Asynchronous task to update the cache states of the playlist items.
     */
    final class CacheUpdateTask extends AsyncTask {
        /**
         * The owning activity.
         */
        Audio331046 activity;

        /**
         * Updates the cache states of the playlist items.
         *
         * @param params not used.
         * @return true if any cache state changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            // activity must be set before execute. With a cache service, every item is walked
            // until the task is cancelled. With an audio service bound, a cached flag is cleared
            // unless caching is enabled and the file exists, QUEUED items are downloaded when
            // auto-download is on, PLAYING or STREAMING marks are stopped on items that are not
            // the service's current track of this playlist, and the current track gets STREAMING,
            // PLAYING or PAUSED.
            Playlist audioPlaylist = activity.playlist;
            boolean changed = false;
            if (audioPlaylist != null && activity.cacheService != null) {
                boolean deleteFile = CacheSettings.isCacheEnabled();
                boolean cacheAhead = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    boolean isMainService = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem audioItem = isMainService ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    // isCancelled is checked before each item, so a cancel from onStop ends the
                    // walk early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            boolean isCurrentlyPlaying = item.isSameAs(audioItem);
                            if (activity.cacheService.isKnown(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached) {
                                    boolean exists = activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists();
                                    // The cached flag is kept only when CacheSettings.isCacheEnabled()
                                    // is true and the file exists at the service's path. In every
                                    // other case it is cleared.
                                    if (!(deleteFile && exists)) {
                                        activity.cacheService.setCached(url, false);
                                        changed = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (cacheAhead && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING ||
                                           state == CacheItem.CacheState.STREAMING) && (!isMainService || !isCurrentlyPlaying)) {
                                    // Example: an item still marked PLAYING while the service
                                    // plays another playlist is set to STOPPED.
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The service's current track of this playlist gets its live state
                            // each pass; a stopped service leaves the mark as the earlier steps
                            // set it.
                            if (isMainService && isCurrentlyPlaying) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only stale cached flags are cleared.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String url = item.uri;
                            if (activity.cacheService.isKnown(url) && activity.cacheService.getItem(url).cached) {
                                boolean exists = activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists();
                                if (!(deleteFile && exists)) {
                                    activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return new Boolean(changed);
        }

        /**
         * Refreshes the list if any cache state changed.
         * @param result true if any cache state changed.
         */
        @Override
        protected final void onPostExecute(Object result) {
            // A cancelled task or no change leaves the list as it is; otherwise all rows are
            // redrawn.
            boolean changed = (Boolean)result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
            // do nothing
        }
    }

    /**
     * Starts the refresh indicator on the refresh menu item, or remembers to start it once the item exists.
     */
    private void startRefreshAnimation() {
        // When the menu item does not exist yet, showRefreshProgress remembers the request and
        // onCreateOptionsMenu starts it later. Otherwise the action view is expanded now and the
        // flag is cleared.
        boolean needToStart;
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            needToStart = false;
        } else {
            needToStart = true;
        }
        showRefreshProgress = needToStart;
    }

    /**
     * Stops the refresh indicator on the refresh menu item.
     */
    private void stopRefreshAnimation() {
        // Clearing the flag also cancels a start that is still waiting for the menu.
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        showRefreshProgress = false;
    }

    /**
     * Updates the widgets of the music controls with updated values.
     */
    private void updateSeekBar() {
        // Looks the seek bar up again on each call. It is enabled only while the service plays
        // this playlist. Then max and progress come from the service's duration and position, with
        // -1 shown as 0:00, the progress updater is posted while playing, a user drag seeks, and
        // the play/pause buttons follow isPlaying.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // titleView is null after onStop or playTrack, and that is when the title is
                    // reloaded from the service.
                    if (titleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int offset = audioService.getPosition();
                    String timeString = "0:00";
                    if (offset != -1) {
                        seekBar.setProgress(offset);
                        timeString = TimeFormatter.format(offset);
                    } else {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText(timeString);
                    timeString = "0:00";
                    int length = audioService.getDuration();
                    if (length != -1) {
                        timeString = TimeFormatter.format(length);
                    }
                    setTotalTimeText(timeString);
                    if (audioService.isPlaying()) {
                        // Starts the one-second refresh chain of progressUpdater.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code arrives with fromUser false
                        // and is ignored here.
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Saves the playlist.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331046.PlaylistManager.action.SAVE",
                null, this, Audio331046_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331046_playlist.json");
        // The manager saves whatever playlist is set as current, so it is set right before the
        // request.
        Audio331046_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Populates the context menu for a playlist item.
     * @param menu the context menu to populate.
     * @param position the position of the item in the playlist.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each item is added with the row position as its id and the action as its group, which
        // onContextItemSelected decodes. Track info needs a real item, and the ringtone entry also
        // needs a phone radio.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, Menu.NONE, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasTelephony()) {
                    menu.add(1, position, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Plays a track from a prepared Playlist.
     * @param position the Adapter position of the selected View.
     */
    @Override
    public final void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION, are ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }
}
