/*
 * Runs the screen for one audio playlist: it builds or loads the track list, shows it in a
 * RecyclerView, and forwards play, pause, seek, skip, shuffle and repeat requests to a bound
 * AudioService, both through intents and through direct calls. The playlist either comes straight
 * from resource arrays or arrives asynchronously from Audio331033_PlaylistManager, whose
 * broadcasts replace the playlist field, merge it with the service and refresh the adapter.
 * Service broadcasts drive the play/pause buttons, the seek bar, the title and the blinking time.
 * onStart binds the service and registers receivers, and onStop unbinds and unregisters them.
 * Context-menu entries set ringtones after permission checks, share text, manage cache downloads
 * and open an info dialog whose lookup starts in onPrepareDialog.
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
 * Activity that shows one playlist and drives playback through a bound AudioService, with
 * downloads through a bound AudioCacheService. The playlist field and the service's playlist are
 * separate objects. The code keeps them in step through isSameAs(), isEqualTo() and setPlaylist(), and
 * most UI updates are applied only while isPlaylistPlaying() reports that the service holds this
 * activity's tracks.
 */
public class Audio331033 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean isFirstRun = true;
    /**
     * Static, so one helper serves every instance of this activity; isParentReachable is the only
     * code here that calls it.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

    /**
     * -1 means not chosen yet; onCreate replaces it with AppInfo.getAppId, and share text
     * falls back to the app name at this index.
     */
    int sourceIndex = -1;
    /**
     * Request code and playlist index of a ringtone request that is waiting on a permission
     * dialog, the system write-settings screen or a permission result. Both go back to -1 when the
     * request finishes or is declined. onActivityResult resumes the flow only when both differ
     * from -1.
     */
    private int permissionRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Null until onServiceConnected runs, and null again after onDestroy. Binding completes later
     * than onCreate, so callers test it before use.
     */
    private AudioService audioService;
    /**
     * This activity's own track list. PlaylistManagerReceiver replaces it with a loaded or
     * expanded list, and onServiceConnected replaces it with the service's object when both hold
     * the same tracks.
     */
    private Playlist playlist;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Created lazily by showToast and then reused, so a new message replaces the one already on
     * screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Both colors are overwritten by applyThemeColors at the end of onCreate and again in
     * onToolbarSwatchReady. The active color tints play, pause, prev, next and the texts. The
     * inactive color tints shuffle and repeat while they are off.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * Background for the music controls bar, copied from the toolbar swatch when a real color (not
     * -1) is supplied.
     */
    private int toolbarColor;
    /**
     * serviceBinding becomes true once bindService has been called, and serviceBound becomes true
     * once onServiceConnected runs. onStart binds only when both are false, so a bind that is
     * still pending is not repeated.
     */
    private boolean serviceBinding = false;
    private boolean serviceBound = false;
    /**
     * Set and cleared by cacheConnection; cacheService is usable only while this is true.
     */
    private boolean cacheBound;
    /**
     * These flags decide which context-menu actions are offered and which are honoured when
     * selected. The ringtone entry also needs hasPhoneRadio.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareOnMenu = false;
    /**
     * The visibility the blink runnable applies on its next tick to the current-time text; it
     * flips after every tick.
     */
    private boolean blinkVisible = false;
    private AudioCacheService cacheService;
    /**
     * Each receiver is created and registered in onStart, then unregistered and set to null in
     * onStop.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop, so its loop stops at the next isCancelled check.
     */
    private CacheSyncTask cacheSyncTask;
    // Variables related to showing a track's info.
    private View trackInfoView;
    /**
     * Scroll offset of the info dialog. It is saved across recreation, reset to 0 whenever new
     * info is shown, and applied after layout in onPrepareDialog.
     */
    int trackInfoScrollY;
    /**
     * Texts rendered by onPrepareDialog(2). A null or empty field hides that section's heading,
     * divider line and text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is saved under GettingTrackInfo. When restored,
     * onCreate loads the playlist with a max age of 0 rather than one day.
     */
    AudioItem pendingItem;
    /**
     * The running lookup. It is cancelled by the progress dialog's cancel listener or in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * isNewHtml compares it with a live stream's URI. When they are equal, the info dialog shows
     * empty metadata instead of downloading again. The field is saved and restored across
     * recreation.
     */
    volatile String lastHtml;
    // Variables related to the playlist manager.
    private PlaylistLoadTask playlistTask;
    /**
     * True when the track arrays need the playlist manager to expand them. It decides whether
     * onStop saves the playlist and whether onRestart reloads or re-expands it.
     */
    private boolean playlistExpandable;
    /**
     * True only on a fresh start with no saved state. Whichever of updateAdapter and
     * onServiceConnected first has both a playlist and a service may start track 0, and then
     * clears the flag.
     */
    private boolean needsInitialRefresh;
    // Variables related to orientation changes.
    private boolean retainingInstance;
    // Variables related to the navigation panel for playing tracks
    private SeekBar seekBar;
    /**
     * Cached view lookups. setCurrentTime, setTotalTime and setTrackTitle fill them on first use.
     * onStop clears titleView and seekBar so the next start looks them up again.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * The last text given to setTrackTitle, kept even when the title view is absent. It is saved
     * under StatusText and compared with the no_track string before the title is cleared on stop.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * there. showTrackInfo relies on this to update views from lookup callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Each tick flips the current-time text between visible and invisible. It is started while the
     * service is paused. It is stopped on Preparing, Playing and Stopped, and stopBlinker forces
     * the text back to visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Set in onCreate and used throughout without further null checks. updateAdapter is the only
     * method that guards against it being null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Display rotation captured at the end of onCreate; it stays -1 when no default display is
     * returned.
     */
    private int rotation = -1;
    /**
     * The refresh action found in onCreateOptionsMenu. It is null before the menu exists and
     * whenever needRefreshAction is false.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenActionReady holds back a refresh animation until the menu exists.
     * needRefreshAction keeps the refresh item in the menu. Both survive recreation through the
     * bundle.
     */
    private boolean startProgressWhenActionReady;
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open. It is saved so a recreated activity can rebuild the
     * dialog from the stored fields.
     */
    boolean showingTrackInfo;
    /**
     * Connection to AudioService. onServiceConnected reconciles the two playlists, and may start
     * the first track on a fresh launch.
     */
    private ServiceConnection playlistConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries a reference to the service object itself, so this activity calls
            // its methods directly as well as sending it intents.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            // Draw the position and buttons right away, since the service may already be playing
            // these tracks from an earlier visit.
            refreshPlayerUi();
            // A paused service shows a blinking time rather than a steady one.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinker();
            }

            // Merge the current playlist and the playlist in the audioService.
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service that is busy with different tracks keeps them. Neither branch hands
                // ours over in that case, and the controls stay idle for this list because
                // isPlaylistPlaying is false.
                if (audioServicePlaylist != null && audioServicePlaylist.size() != 0) {
                    // The audio service is already playing something. If its playlist matches ours,
                    // switch to the service's playlist.
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        playlist = audioServicePlaylist;
                        // Every hand-over to the service in this class resets startPosition to 0 and
                        // turns auto play off together with setPlaylist; keep the three in step
                        // when adding new hand-overs.
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        // Point the adapter at the adopted object as well, so the list rows and
                        // the playlist field refer to the same instance.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                } else {
                    // If the audio service playlist is empty, switch it to ours.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // Start playback here because the service is now finally bound.
                if (needsInitialRefresh) {
                    // Covers the case where the playlist was built in onCreate before the service
                    // was bound; updateAdapter covers the opposite order. The same guard applies:
                    // a service already playing, or paused on these same tracks, is left alone.
                    boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
                    // Example: service stopped → track 0 starts. Service paused on another
                    // screen's tracks → sameTracks is false, so track 0 starts. Service paused on
                    // these tracks → it is left paused. Service playing anything → it is left
                    // alone.
                    if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                        playTrackAt(0);
                    }
                    // Cleared even when nothing was started, so a later updateAdapter call does
                    // not restart playback.
                    needsInitialRefresh = false;
                }
            }

            // The icons are read through the preference-first getters, so they show the stored
            // choice even before any playlist exists.
            updateModeIcons();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio service: the binder exposes the service object for
            // direct calls.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            // Right after binding, the cache service is asked to save its state under this
            // screen's own file name.
            cacheService.queueSave("Audio331033_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A playlist task tied to the lost connection is forgotten along with it.
            playlistTask = null;
        }
    };
    /**
     * Polls the service once a second and reschedules itself only while the service is playing, so
     * pausing or stopping ends the loop on its own.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service reports no position; in that case the text shows 0:00
                // instead of a formatted time.
                if (position != -1) {
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }
                // Only run another update if the service is playing.
                if (audioService.isPlaying()) {
                    // Check for updates roughly once per second.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };

    /**
     * statusText is updated even when the view cannot be found, so onSaveInstanceState and the
     * Stopped handler still see the latest text.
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
     * Looks the view up on first use. In a layout without it, the text is silently dropped.
     */
    private void setCurrentTime(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTime(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    private void startBlinker() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Nothing stops without the time view. The view is forced visible so the time is not left
     * hidden by the last blink.
     */
    private void stopBlinker() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when playback stops: the progress and the time text both return to the start.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Both icons follow the stored preferences rather than the playlist fields, because the
     * getters check preferences first.
     */
    private void updateModeIcons() {
        updateShuffleIcon(getShuffleMode());
        updateRepeatIcon(getRepeatMode());
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, repaints the icon and
     * stores the choice under PLAYLIST_MODE. A null or empty message suppresses the toast, as the
     * options-menu path does.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                // Reshuffle the list so tracks get played in the shuffled order.
                playlist.shuffle();
            }
        }
        Playlist audioServicePlaylist;
        if (audioService != null) {
            audioServicePlaylist = audioService.getPlaylist();
        } else {
            audioServicePlaylist = null;
        }
        // In shuffle mode, the service's list is reshuffled when there is no local playlist. When
        // there is one, it is reshuffled only if hasSameOrder reports a different order from ours.
        if (audioServicePlaylist != null) {
            audioServicePlaylist.shuffleMode = mode;
            // If the playlist being edited doesn't hold the same tracks as the playlist in the audio
            // service, reshuffle the service's playlist too.
            if (mode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist != null ? !audioServicePlaylist.hasSameOrder(playlist) : true)) {
                audioServicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // Stored in the shared named preference file, so getShuffleMode and later launches read it
        // back. commit writes synchronously before returning.
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * OFF shows the plain repeat icon tinted inactive. ONE_TRACK swaps to the repeat-one icon
     * tinted active. ALL_TRACKS shows the plain icon, and the tint applied after the switch leaves
     * it active. Any other value returns early with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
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

    /**
     * The service gets the mode through its setRepeatMode method, while the local playlist gets
     * its field set directly. The icon, the REPEAT_MODE preference and the optional toast follow
     * in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Exactly one of play and pause ends up visible. Pause shows only when the caller reports
     * playing and the service holds this activity's tracks. Example: isPlaying true but another
     * list is in the service → play VISIBLE, pause GONE.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlaylistPlaying();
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
     * Writes to the activity-private preferences, not to the shared file used for modes.
     * updateAdapter reads listIndex back to restore the scroll position. Nothing is written while
     * layoutManager is null.
     */
    private void savePlaybackState() {
        // Save the index to the first visible playlist item.
        if (layoutManager != null) {
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // NO_POSITION (no fully visible row, for example an empty list) is stored as row 0.
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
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
     * Preferences come first, with SEQUENTIAL as the default when nothing is stored. valueOf
     * throws IllegalArgumentException if the stored name matches no constant. The playlist,
     * service and SEQUENTIAL fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String shuffleModeName = prefs.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(shuffleModeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return mode;
    }

    /**
     * Same lookup order as getShuffleMode, reading REPEAT_MODE with OFF as the default.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getAppPreferences();
        if (prefs != null) {
            String repeatModeName = prefs.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(repeatModeName);
        }

        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }

        return mode;
    }

    /**
     * A named file that any code using this name shares, unlike getPreferences, which is private
     * to this activity class.
     */
    private SharedPreferences getAppPreferences() {
        return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Asks the playlist manager service to rebuild the list from the resource arrays. The expander
     * is published through the static setCurrentPlaylist before the EXPAND intent is sent, and the
     * intent carries only resource ids and flags. The result comes back to PlaylistManagerReceiver
     * as PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio331033_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio331033/playlist_810944_633959_331033";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        // The expander takes the current shuffle and repeat choices, so the rebuilt list starts in
        // the stored modes.
        Audio331033_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio331033_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio331033_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio331033_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio331033_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331033_playlist.json");
        // The expanded list is to be written to Audio331033_playlist.json, the same file name that
        // loadPlaylist and savePlaylist pass.
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner keeps running until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop
        // stops it.
        startRefreshAnimation();
    }

    /**
     * Requests the saved JSON file and passes maxAgeMillis through to the manager. Callers pass
     * 86400000 (one day) or 0. The outcome arrives as PLAYLIST_LOADED, or as PLAYLIST_NOT_LOADED,
     * which triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.action.LOAD",
                null, this, Audio331033_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331033_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);
        startService(intent);
    }

    /**
     * Publishes the playlist field through the static setter, then sends SAVE naming the same JSON
     * file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.action.SAVE",
                null, this, Audio331033_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331033_playlist.json");
        Audio331033_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Hands newPlaylist to the service while keeping the service's place in it. If the service's
     * list holds different tracks and is not equal to the playlist field, the early return leaves
     * the service untouched. Otherwise newPlaylist takes the service's playback state, and when
     * the lists differ, also its current track.
     */
    private void mergeWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioServicePlaylist = audioService.getPlaylist();
            if (audioServicePlaylist != null) {
                Playlist.prepare();
                // Both receiver callers assign the new list to the playlist field first. Here,
                // therefore, isEqualTo compares the service's list with newPlaylist itself.
                if (!audioServicePlaylist.isEqualTo(playlist)) {
                    if (!audioServicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Find the service's current track in the new playlist.
                    int index = audioServicePlaylist.getCurrentIndex();
                    // Trust the service's index only when the item there is what it is actually
                    // playing. Otherwise search newPlaylist by item, then by URI. Example: service
                    // index 3, but the playing item is not at 3 → indexOf finds it at 5 →
                    // newPlaylist's current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem nowPlaying = audioService.getCurrentItem();
                        if (nowPlaying != null) {
                            index = newPlaylist.indexOf(nowPlaying);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(nowPlaying.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves newPlaylist's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // Also reached when the service had no list at all, which simply gives it newPlaylist.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Returns without touching the adapter or playback when the list view was not found.
     */
    private void updateAdapter() {
        if (recyclerView == null) {
            return;
        }
        // Create UI for playlist if that hasn't been done yet.
        if (recyclerView.getAdapter() == null) {
            // The adapter receives this activity as both its item-click listener and its
            // context-menu listener.
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio331033));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scroll list if necessary.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // The row saved by savePlaybackState in onPause; 0 on a first launch.
            int scrollPosition = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(scrollPosition);
            }
        }

        // Start playing if the audio service is idle, or if it's paused and the service playlist
        // is different from the current playlist.
        if (needsInitialRefresh && playlist != null && audioService != null) {
            boolean sameTracks = playlist.isSameAs(audioService.getPlaylist());
            // Same guard as in onServiceConnected: only a stopped service, or one paused on other
            // tracks, is started at track 0.
            if (audioService.isStopped() || (audioService.isPaused() && !sameTracks)) {
                playTrackAt(0);
            }
            // Cleared whatever the service state, so the first launch starts playback at most
            // once.
            needsInitialRefresh = false;
        }
    }

    /**
     * The gate for most UI updates. The service receiver, the seek listener and the play/pause
     * buttons react only when this returns true. A null service or playlist gives false.
     */
    private boolean isPlaylistPlaying() {
        return audioService != null &&
                playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Before API 23 (M), no runtime grant for writing system settings exists, so the check passes.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * If the telephony service is unavailable, the device is treated as having a radio; only
     * PHONE_TYPE_NONE counts as no radio.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * False without a bound cache service or with a null or empty URI. Otherwise it checks the
     * file at the cache path for that URI.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0
                && new File(cacheService.getPath(uri)).exists();
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Controls and the list are set up first, then saved state is restored, then the playlist is
     * built or requested. Theme colors come last, once every control view exists.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio331033_activity_title);

        // The controls come from a ViewStub. NO_ID as the inflated id keeps the id declared by the
        // music_controls layout, and a null inflate result hides the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Every control is optional; a view that is absent simply gets no listener.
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

        // Create RecyclerView for list.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain the recycler view, since it is used without a null check.
        // setHasFixedSize tells it that item changes won't resize the list view itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (sourceIndex == -1) {
            sourceIndex = AppInfo.getAppId(this);
        }

        // Restore previous playback state.
        boolean shouldFetchTrackInfo = false;
        // Keys mirror onSaveInstanceState. A restored pendingItem means a lookup was in progress
        // before recreation.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastHtml = savedInstanceState.getString("LastBad7Html");

            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                shouldFetchTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Shows the saved title before the service reconnects and broadcasts fresh text.
                setTrackTitle(statusText);
            }
            startProgressWhenActionReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // If savedInstanceState is null that means we're starting the playlist for the first time.
        needsInitialRefresh = savedInstanceState == null;

        // Set up playlist here.
        if (!Audio331033_PlaylistManager.isLoadingOrExpanding(this)) {
            // Save whether a playlist is expandable so we don't have to parse it every time.
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio331033_track_types, R.array.Audio331033_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Normally cached files up to a day old (86400000 ms) are accepted. While track
                // info is showing or pending, a max age of 0 is passed instead.
                loadPlaylist(!showingTrackInfo && !shouldFetchTrackInfo ? 86400000L : 0L);
            } else {
                // A list that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio331033/playlist_810944_633959_331033";
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this,
                        R.array.Audio331033_track_files, R.array.Audio331033_track_titles,
                        R.array.Audio331033_track_descriptions, R.array.Audio331033_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();
                updateAdapter();
            }
        } else {
            // The manager is already busy and will broadcast its result. Only a fresh start
            // recomputes expandability, since a recreated activity restored it from the bundle.
            if (savedInstanceState == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio331033_track_types, R.array.Audio331033_track_files);
            }
            // Resumes the spinner for an expansion that is still in progress.
            if (Audio331033_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Save display orientation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            // Captured once here; the value stays -1 when no default display is available.
            rotation = display.getRotation();
        }

        // -1 asks for the toolbar theme's text color. The real swatch colors arrive later through
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * The storage step of the ringtone flow. It records the pending request, then asks for
     * WRITE_EXTERNAL_STORAGE, or sets the sound at once if the permission is already granted.
     * Request codes 1, 2 and 3 map to types 1, 2 and 4, which getRingtoneTypeName names ringtone,
     * notification sound and alarm sound.
     */
    private void requestStoragePermissionThenSet(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request first goes through
            // showConfirmDialog. OK asks for the permission with the stored code; the other button
            // or a cancel drops the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio331033.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                permissionRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        permissionRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // Without a rationale to show, the request goes straight to the system. The answer
                // arrives in onRequestPermissionsResult with the same code.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Permission already held: the sound is set immediately with the same code-to-type
            // mapping, and the pending request is cleared.
            switch (requestCode) {
                case 1:
                    setRingtone(index, 1);
                    break;
                case 2:
                    setRingtone(index, 2);
                    break;
                case 3:
                    setRingtone(index, 4);
                    break;
                default:
                    break;
            }

            // All the pending work has been done.
            permissionRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Used when canWriteSettings is false. After OK, the system screen for modifying settings
     * opens for this package with request code 50. onActivityResult then rechecks the grant and
     * continues to the storage step with the saved code and index.
     */
    private void requestWriteSettingsThenSet(int requestCode, int index) {
        permissionRequestCode = requestCode;
        pendingTrackIndex = index;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestAccess = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestAccess.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                                startActivityForResult(requestAccess, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                permissionRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permissionRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, an item at the index, not
     * a live stream, and a phone radio for type 1. Each failure shows its own toast and returns.
     * On success, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtone(int index, int ringtoneType) {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Only type 1 (ringtone) needs a phone radio; notification and alarm sounds
                    // are allowed on devices without one.
                    if (!hasPhoneRadio() && ringtoneType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER",
                            playlist.folder);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE",
                            ringtoneType);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
    }

    /**
     * Null is never new; any other string is new when it differs from lastHtml.
     */
    private boolean isNewHtml(String html) {
        return html != null && !html.equals(lastHtml);
    }

    /**
     * Fills the dialog fields from an item and optional stream metadata. Example: item title
     * "Station" with song title "Tune" gives "Station", two line separators, then "Tune". An empty
     * song title leaves just "Station". metadata is compared by reference with
     * TrackMetadata.empty().
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + newline + newline + metadata.getSongTitle()
                    : item.title;
            // Five lines: status (online when status is nonzero), current and total
            // listeners, peak, max and bitrate.
            shoutcastText = getString(metadata.status != 0
                    ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                    getString(R.string.metadata_current_listeners, metadata.currentListeners,
                            metadata.uniqueListeners) + newline +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Clear the values that only come with non-radio metadata.
        trackInfoArtist = "";
        // These three fields are always blank on this path, so onPrepareDialog hides their
        // sections.
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Called from lookup callbacks. It clears the in-flight task at once and posts the view work
     * to the main thread, where progress dialog 3 is removed before info dialog 2 is shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        infoTask = null;
        pendingItem = null;

        // Update the UI on the main thread.
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    // New info always opens at its top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (Audio331033$16 to $19) take on this screen:
     * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets the
     * finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    static void handleTrackMetadata(Audio331033 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    static void resetTrackInfo(Audio331033 activity) {
        activity.infoTask = null;
        activity.pendingItem = null;
    }

    static void scrollTrackInfoToTop(Audio331033 activity) {
        activity.trackInfoScrollY = 0;
    }

    /**
     * Builds share text for one item. Remote items get a space and their URI appended. An item
     * with an empty title uses its URI alone, and a null item gives empty details. The result is
     * always formatted through the listening_to string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String details = "";

        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                // Use detail information if it's available
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;

                // Only spend time building the full string if there's something to show.
                if (hasArtist || hasAlbum || hasYear) {
                    // Example: title "Song", artist "A", album "B" → "Song (A, B)". Only an album
                    // → "Song (B)". No details → plain "Song".
                    String text = title + " (";
                    if (hasArtist) {
                        text += artist;
                        if (hasAlbum) {
                            text += ", " + album;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasAlbum) {
                        text += album;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    title = text + ")";
                }

                if (item.isRemote()) {
                    details = (title.length() > 0 ? title + " " : title) + item.uri;
                } else {
                    details = title;
                }
            } else {
                String itemUri = item.uri;
                if (itemUri != null && itemUri.length() > 0) {
                    details = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, details);
    }

    /**
     * Moves the local cursor, then hands the whole playlist to the service and asks it to play
     * that index. Any previous start offset and auto play are reset, as in every hand-over here.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // The item is looked up through the adapter. Without an adapter nothing is played,
        // although the playlist's current index has already moved.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // TRACK_INDEX tells the service which track to start. The same intent is reused for
            // the bind below.
            Intent intent = new Intent(audioService.getPlayAction(), null, this,
                    audioService.getClass());
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", position);
            startService(intent);

            // Forces refreshPlayerUi to reload the now-playing text, since it sets the title only
            // while titleView is null.
            titleView = null;

            // If the service is not bound yet, bind with the same intent and return;
            // onServiceConnected then refreshes the UI.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playlistConnection, BIND_AUTO_CREATE);
                return;
            }
            refreshPlayerUi();
        }
    }

    /**
     * Re-reads the seek bar on every call, because onStop clears it. The bar is enabled only while
     * the service plays this activity's tracks. With a loaded track, the bar's maximum becomes the
     * duration, and the position and total are shown (0:00 for -1). The once-a-second updater
     * starts when playing. Otherwise the bar is disabled.
     */
    private void refreshPlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlaylistPlaying()) {
                seekBar.setEnabled(true);
                if (audioService.hasTrack()) {
                    seekBar.setMax(audioService.getDuration());
                    // Set the track title, too.
                    if (titleView == null) {
                        // The title is refreshed only when titleView was reset, as playTrackAt
                        // does.
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String positionText;
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    } else {
                        seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    setCurrentTime(positionText);

                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A drag changes the time text at once. It seeks only while this list is still the
                // one playing.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlaylistPlaying()) {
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
                // Called after the listener is set, so the buttons match the service's current
                // state.
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Expands the refresh item's action view as the spinner. Before the menu exists, the request
     * is remembered for onCreateOptionsMenu instead.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressWhenActionReady = false;
        } else {
            // The menu item isn't ready yet, so start the animation once it is.
            startProgressWhenActionReady = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels a deferred start, so a menu built later won't begin spinning.
        startProgressWhenActionReady = false;
    }

    /**
     * Empty or null messages show nothing. The shared toast is reused, so repeated taps replace
     * the text instead of stacking toasts.
     */
    private void showToast(String message) {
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
     * OK and Cancel share one click listener, which tells them apart through its which argument.
     * The cancel listener covers dismissal by back or an outside tap.
     */
    private void showConfirmDialog(String text,
                                   DialogInterface.OnClickListener onOkClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.ok, onOkClickListener)
                .setNegativeButton(android.R.string.cancel, onOkClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * -1 takes the active color from the toolbar theme's text color; any other value is the swatch
     * text color. The active color applies to play, pause, prev, next and the texts.
     */
    private void applyThemeColors(int swatchTextColor) {
        if (swatchTextColor == -1) {
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        } else {
            activeColor = swatchTextColor;
        }

        // The inactive color starts equal to the active color, and is derived through
        // getInactiveColor only when the toolbar theme resolves.
        inactiveColor = activeColor;
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), activeColor);
        }

        ImageView playImageView = (ImageView) findViewById(R.id.play);
        if (playImageView != null) {
            playImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseImageView = (ImageView) findViewById(R.id.pause);
        if (pauseImageView != null) {
            pauseImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(activeColor);
        }
        TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(activeColor);
        }

        ImageView prevImageView = (ImageView) findViewById(R.id.prev);
        if (prevImageView != null) {
            prevImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextImageView = (ImageView) findViewById(R.id.next);
        if (nextImageView != null) {
            nextImageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
        // later tint them for the current mode.
        ImageView shuffleImageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleImageView != null) {
            shuffleImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatImageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatImageView != null) {
            repeatImageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }

        TextView timeTotalView = (TextView) findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(activeColor);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331033_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Reachability comes from the shared static helper, asked with the "material" argument.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * SEQUENTIAL sets the shuffle drawable with the inactive tint. SHUFFLE keeps the current
     * drawable and only tints it active. Any other value resets to the drawable with the inactive
     * tint and returns.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleView != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            shuffleView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Request code 50 is the write-settings screen. With the grant present and a request pending,
     * the flow resumes at the storage step; without the grant, the pending request is dropped.
     * Every code is still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && pendingTrackIndex != -1) {
                    requestStoragePermissionThenSet(permissionRequestCode, pendingTrackIndex);
                }
            } else {
                permissionRequestCode = -1;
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
     * A background of -1 means no swatch color, so the bar keeps its own background. The text
     * colors are still reapplied, and -1 for them falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int swatchTextColor) {
        // Set the music controls bar to the same color as the toolbar.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout controlBar = (LinearLayout) findViewById(R.id.music_controls);
            if (controlBar != null) {
                controlBar.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTextColor);
    }

    /**
     * The content ad is loaded again into the same layout after the base class handles the delayed
     * load.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus "_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Binds the service, registers the three receivers and refreshes the controls, in that order.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // serviceBinding blocks a second bind while one from playTrackAt or an earlier onStart is
        // still pending.
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            bindService(intent, playlistConnection, BIND_AUTO_CREATE);
        }

        // Each receiver is registered at most once per start/stop cycle, because onStop
        // unregisters it and sets it to null.
        if (audioServiceReceiver == null) {
            // Set up the intent filter and register the receiver.
            IntentFilter audioFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, audioFilter);
            }
        }

        if (ringtoneReceiver == null) {
            // Set up the intent filter and register the receiver.
            IntentFilter ringtoneFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            // Set up the intent filter and register the receiver.
            IntentFilter playlistFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Catches up on state missed while stopped, if the service is still bound from before.
        refreshPlayerUi();
    }

    /**
     * Undoes onStart: saves an expandable list, cancels the cache pass, unbinds, unregisters the
     * receivers and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();

        // Expandable lists are written back to disk unless the manager is already saving or
        // expanding one.
        if (playlistExpandable && !Audio331033_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding clears both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playlistConnection);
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

        // Cleared so the next onStart and refreshPlayerUi look the views up again.
        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * Saves the scroll row and playback state every time the screen leaves the foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackState();

        retainingInstance = false;
    }

    /**
     * Cancels a running info lookup and the blinker. The service reference is dropped so nothing
     * calls into it afterwards.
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
     * For an expandable list, the status from readStatus decides what happens. EXPANDED reruns the
     * expansion, SAVED reloads files up to a day old, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus playlistStatus = Audio331033_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Keys match what onCreate reads back.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastHtml);

        // Save these values so they can be used for re-creating the info dialog.
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read live from its ScrollView, so the dialog reopens
        // at the same spot.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenActionReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // With shareOnMenu, the share item becomes an always-visible action with its icon;
        // otherwise it is removed from the menu.
        if (shareOnMenu) {
            // Look up the share option for the action bar.
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // The refresh item exists only when needRefreshAction is set. A spinner requested before
        // the menu existed starts here.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenActionReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calling the super method must happen after the items are removed.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        switch (item.getItemId()) {
            // goto_current_track only shows a toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // Refresh saves the scroll row and state before starting a fresh expansion.
            case R.id.refresh:
                savePlaybackState();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                break;

            // The repeat choices need a playlist; without one the item falls through to super.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            // Prefers the service's now-playing text, skipped when it equals the no_track text,
            // and appends the URI of a remote item. Without a service track, it uses the
            // playlist's current item. With neither, it falls back to the app name at sourceIndex.
            case R.id.share: {
                String message = "";
                // Attempt to get the text from the audio service if possible.
                if (audioService != null && audioService.hasTrack()) {
                    String nowPlayingTitle = audioService.getNowPlayingText();
                    if (nowPlayingTitle != null && nowPlayingTitle.length() > 0 &&
                            !nowPlayingTitle.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, nowPlayingTitle);
                    }
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isRemote()) {
                        if (message.length() > 0) {
                            message += " ";
                        }
                        message += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    message = buildNowPlayingText(playlist.getCurrentItem());
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, sourceIndex));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                break;
            }

            // The shuffle items leave handled false. After the mode changes, the base class also
            // receives the item, and its answer becomes the return value.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            // Stop goes to the service as an intent, whatever list it is playing.
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
                break;

            default:
                handled = false;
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
     * Marks that the instance is being kept across a configuration change; onPause resets the flag
     * to false.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Checks the sub-menu items that match the stored modes each time the menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Update the shuffle mode menu item.
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null) {
            SubMenu shuffleSubMenu = shuffleMode.getSubMenu();
            if (shuffleSubMenu != null) {
                Playlist.ShuffleMode mode = getShuffleMode();
                int itemId = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                MenuItem subMenuItem = shuffleSubMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        // Update the repeat mode menu item.
        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null) {
            SubMenu repeatSubMenu = repeatMode.getSubMenu();
            if (repeatSubMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                // OFF is the default, so any mode other than ONE_TRACK or ALL_TRACKS checks the
                // off item.
                int itemId = R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem subMenuItem = repeatSubMenu.findItem(itemId);
                if (subMenuItem != null) {
                    subMenuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant sets the sound for pendingTrackIndex with the code-to-type mapping 1→1, 2→2, 3→4. A
     * denial or an empty result, as in a cancelled request, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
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
        // The pending fields are reset for every code, including the ones passed to super.
        permissionRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * The group id carries the action and the item id the playlist index. Only valid indexes get a
     * menu.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                // The info entry is added only for a non-null item. The ringtone, notification,
                // alarm and share entries are added regardless; a null item is later reported by
                // setRingtone or by the share branch.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Devices without a phone radio get no ringtone entry.
            if (ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The item id holds the playlist index and the group id the action, as set in
     * onCreateItemContextMenu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // See if the context menu selection was selecting a playlist entry.
        int index = item.getItemId();
        // -1 goes straight to super.
        if (index != -1) {
            Intent intent;
            switch (item.getGroupId()) {
                // Group 6 remembers the item and opens progress dialog 3; onPrepareDialog(3)
                // starts the lookup from pendingItem.
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            boolean isLive = audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(3);
                        }
                    }
                    break;

                // Groups 1 to 3: without the write-settings grant, the user is first sent to the
                // settings screen; with it, the flow goes straight to the storage permission step.
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(1, index);
                        } else {
                            requestWriteSettingsThenSet(1, index);
                        }
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(2, index);
                        } else {
                            requestWriteSettingsThenSet(2, index);
                        }
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStoragePermissionThenSet(3, index);
                        } else {
                            requestWriteSettingsThenSet(3, index);
                        }
                    }
                    break;

                // Shares one track's text, built by buildNowPlayingText, falling back to the app
                // name when that text is empty.
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String message = buildNowPlayingText(audioItem);
                                if (message.length() == 0) {
                                    message = getString(R.string.listening_to, AppInfo.getAppName(this, sourceIndex));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, message);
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

                // Groups 11 and 12 download a cacheable, non-live item, with autoplay true and
                // false respectively. They use the bound cache service when available, otherwise a
                // DOWNLOAD intent to AudioCacheService.
                case 11:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                Intent serviceIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                                startService(serviceIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                Intent serviceIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI",
                                        audioItem.uri);
                                serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Cancelling needs the bound cache service; without it nothing happens.
                case 13:
                    if (playlist != null && cacheService != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;

                // Groups 14 and 15 both play the chosen track.
                case 14:
                case 15:
                    playTrackAt(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    break;

                // Pause (16) and stop (17) apply only when the item is the current track of a
                // service playlist matching ours, so another list's playback is left alone.
                case 16:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getPauseAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case 17:
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        intent = new Intent(audioService.getStopAction(),
                                null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                // Rewind: the current track seeks to 0. For any track with a bound cache service,
                // the saved progress is reset to 0, and the list is redrawn when either happened.
                case 18:
                    boolean needUpdate = false;
                    if (audioService != null && playlist != null) {
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);

                            // Go back to the beginning of the track.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            needUpdate = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            needUpdate = true;
                        }

                        if (needUpdate) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;

                // Deletes the item's cached file, directly through the bound service or through a
                // DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                Intent serviceIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE",
                                        null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI",
                                        audioItem.uri);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;

                // Unknown groups go to super; every handled group returns true.
                default:
                    return super.onContextItemSelected(item);
            }

            return true;
        }

        return super.onContextItemSelected(item);
    }

    /**
     * Background pass that reconciles the cache records with the playlist and the service's
     * playback state. host must be assigned before execute, since doInBackground dereferences it
     * without a check. It returns a Boolean telling onPostExecute whether any record changed.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio331033 host;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updateList = false;
            if (host.playlist != null && host.cacheService != null) {
                // With caching turned off, keepFiles is false, so every cached flag is cleared
                // even when the file still exists.
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
                if (host.audioService != null) {
                    boolean samePlaylist = host.playlist.isSameAs(host.audioService.getPlaylist());
                    // When the service plays another list, nowPlaying becomes AudioItem.empty().
                    // The samePlaylist checks below keep any entry from being marked as current.
                    AudioItem nowPlaying = samePlaylist ? host.audioService.getCurrentItem() : AudioItem.empty();
                    int size = host.playlist.size();
                    // isCancelled is checked on every step, so onStop's cancel ends the loop
                    // early.
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean same = item.isSameAs(nowPlaying);
                            // Any item being tracked by the cache should be updated.
                            if (host.cacheService.isKnown(uri)) {
                                // Example: cached true, caching on and the file exists →
                                // unchanged. Caching on but the file is gone, or caching off →
                                // cached is set to false and the list is marked for redraw.
                                CacheItem cacheItem = host.cacheService.getItem(uri);
                                // Clear the cached flag if the cached file is gone.
                                if (cacheItem.cached && !(keepFiles && host.cachedFileExists(uri))) {
                                    host.cacheService.setCached(uri, false);
                                    updateList = true;
                                }

                                // Start streams that aren't downloaded yet if requested.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued items are downloaded, without autoplay, only when
                                // auto-download is on and the item is cacheable and not live.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        host.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                        cacheState == CacheItem.CacheState.STREAMING) && (!samePlaylist || !same)) {
                                    // An item that isn't the current one is no longer playing.
                                    host.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    updateList = true;
                                }
                            }

                            // Mark the current track with the service's playback state.
                            if (samePlaylist && same) {
                                // The current track gets STREAMING or PLAYING while playing,
                                // depending on isStreaming, and PAUSED while paused.
                                CacheItem.CacheState status;
                                if (host.audioService.isPlaying()) {
                                    if (host.audioService.isStreaming()) {
                                        status = CacheItem.CacheState.STREAMING;
                                    } else {
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current track that is neither playing nor paused gets no
                                    // status and is skipped.
                                    if (!host.audioService.isPaused()) {
                                        continue;
                                    }
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                host.cacheService.setStatus(uri, status);
                                updateList = true;
                            }
                        }
                    }
                } else {
                    // Without a service, only stale cached flags are cleared.
                    int size = host.playlist.size();
                    for (int i = 0; i < size && !isCancelled(); i++) {
                        AudioItem item = host.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (host.cacheService.isKnown(uri) && host.cacheService.getItem(uri).cached
                                    && !(keepFiles && host.cachedFileExists(uri))) {
                                host.cacheService.setCached(uri, false);
                                updateList = true;
                            }
                        }
                    }
                }
            }

            return Boolean.valueOf(updateList);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread. It redraws the list only when a record changed and the task was
         * not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updateList = (Boolean) result;
            // If newly uncached items are discovered, refresh the list UI.
            if (!isCancelled() && updateList && host.recyclerView != null) {
                RecyclerView.Adapter adapter = host.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {
            // Dialog 2 hosts trackInfoView. OK or a cancel clears showingTrackInfo, so the dialog
            // is not saved as open.
            case 2: {
                // Load a dialog wrapper for the track info view.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(
                        android.R.string.ok, new DialogInterface.OnClickListener() {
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
                break;
            }

            // Dialog 3 is an indeterminate spinner. Cancelling it while a lookup runs cancels that
            // lookup and removes the dialog, so the next showDialog(3) builds it afresh.
            case 3: {
                // Make a progress dialog.
                ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progress;
                break;
            }

            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs on every showDialog. Dialog 2 is refilled from the stored fields each time, and dialog
     * 3 starts a new lookup each time.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                // An empty or null title shows the track_has_no_title text.
                TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(
                            trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                    trackInfoTitle :
                                    getString(R.string.track_has_no_title));
                }

                // Each of the five sections below shows its heading, divider and text only when
                // its field is non-empty, and hides all three otherwise.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // The scroll is posted so it runs after the new text is laid out. It is
                        // restored only when a description is shown.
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
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // A null pendingItem means there is nothing to fetch, and dialog 3 is removed with a
            // failure toast.
            final AudioItem item = pendingItem;
            // Live streams fetch stream status. Other items read tags from an asset or from their
            // URI.
            if (item != null) {
                // Check to see if the item is a radio station.
                if (item.type.isLiveStream()) {
                    // A stream whose URI equals lastHtml shows empty metadata instead of being
                    // downloaded again.
                    if (isNewHtml(item.uri)) {
                        pendingItem = item;
                        // The task is kept in infoTask so the progress dialog's cancel and
                        // onDestroy can stop it.
                        Downloader downloader = new Downloader(new Audio331033$16(this, item));
                        infoTask = downloader;
                        downloader.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    // Set again so the item stays pending, and stays in the saved state, until a
                    // callback reports back.
                    pendingItem = item;
                    Audio331033$17 trackInfoListener = new Audio331033$17(this, item);

                    // Asset path: folder/uri when the playlist has a non-empty folder. Example:
                    // folder "tracks" and uri "a.mp3" → "tracks/a.mp3". openFd throws IOException
                    // for an asset it cannot open.
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackInfoListener);
                        infoTask = assetTask;
                        try {
                            String path = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        } catch (IOException ioe) {
                            // An asset that won't open still shows the dialog, with the item's
                            // own title and description.
                            ioe.printStackTrace();
                            infoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio331033$18(this, item));
                            }
                        }
                    } else {
                        // Other non-live items are read from their URI by RemoteInfoTask.
                        RemoteInfoTask remoteTask = new RemoteInfoTask(trackInfoListener);
                        infoTask = remoteTask;
                        remoteTask.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Posted so the removal and the failure toast run after this prepare call returns.
                if (handler != null) {
                    handler.post(new Audio331033$19(this));
                }
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands over the local playlist and asks for its current index, or 0
                    // without a playlist. Unlike playTrackAt, auto play is not reset here.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this,
                            audioService.getClass());
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                // When the service plays this list, the service moves to the previous track.
                // Otherwise only the local cursor moves and the list is redrawn, without starting
                // playback.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this,
                            audioService.getClass()));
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
            } else if (viewId == R.id.next) {
                // Same split as prev: the service skips forward, or the local cursor advances as a
                // manual step.
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this,
                            audioService.getClass()));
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
            } else if (viewId == R.id.indicator_shuffle) {
                // Toggle the play mode between sequential and shuffle.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    // The toggle reads the stored mode, so it flips whatever the icon last showed.
                    String message = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, message);
                } else {
                    String message = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, message);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each step.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    // Currently off
                    case OFF: {
                        String message = getString(R.string.repeating_current_song);
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    // Currently set to repeat one file
                    case ONE_TRACK: {
                        String message = getString(R.string.repeating_all_songs);
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    // Currently set to repeat all files
                    case ALL_TRACKS: {
                        String message = getString(R.string.repeat_is_off);
                        repeatMode = Playlist.RepeatMode.OFF;
                        setRepeatMode(repeatMode, message);
                        break;
                    }
                    default:
                        break;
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
     * Registered in onStart for state, position, now-playing text, track-change and error
     * broadcasts from the audio service.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlaylistPlaying()) {
                // Ignore all changes that aren't from the current playlist.
                return;
            }

            // STATE_CHANGED carries the state name, which is parsed with PlaybackState.valueOf.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                String stateExtra = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                // Preparing and Playing show the pause button and a steady time, Paused shows
                // play and blinks the time, and Stopped resets the bar. The list is redrawn after
                // every state change.
                switch (AudioService.PlaybackState.valueOf(stateExtra)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinker();

                        // Reset the seek bar and its text values.
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped clears the title unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinker();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing reloads the bar, times and updater through refreshPlayerUi before
                    // the buttons switch.
                    case Playing:
                        refreshPlayerUi();
                        updatePlayPauseButtons(true);
                        stopBlinker();
                        break;

                    // Paused shows the play button and starts blinking the time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinker();
                        break;

                    default:
                        break;
                }

                // Reset the adapter
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                // Position broadcasts move the bar directly; without a seek bar they are ignored.
                if (seekBar != null) {
                    int posExtra = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(posExtra);
                    setCurrentTime(TimeFormatter.format(posExtra));
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes the no_track string. While stopped, any other text is
                // blanked, unless the title already shows no_track.
                String text = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            } else if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                // Only ERROR reaches this branch, since TRACK_CHANGED is excluded. A non-null
                // message replaces the title.
                String message = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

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
     * Only types 1, 2 and 4 have a name; the ringtone paths pass only these. Any other type throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case 1:
                resId = R.string.ringtone;
                break;

            case 2:
                resId = R.string.notification_sound;
                break;

            case 4:
                resId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    /**
     * Handles the manager's load, expand and error broadcasts. A loaded or expanded list replaces
     * the playlist field, keeps the stored modes, is merged with the service and refreshes the
     * list and icons.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // shouldReload is computed before the playlist field is replaced, so isSameAs()
            // compares the service against the previous playlist.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Only pass the playlist to the audio service if it has none or already plays ours.
                boolean shouldReload = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Cache the shuffle and repeat mode settings before reloading the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // The modes are read before the field is replaced. The getters fall back to the
                // playlist field, which is about to change.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                // The manager publishes its result through a static getter; a null result leaves
                // the current playlist and UI unchanged.
                Playlist loadedPlaylist = Audio331033_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore the saved setting.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergeWithService(playlist);
                    updateAdapter();
                    updateModeIcons();

                    // The loaded list goes back to the manager together with its restored modes.
                    savePlaylist();

                    // Only a service that had no list, or already played the previous version of
                    // ours, receives the new one.
                    if (shouldReload) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    // Set up the now playing section below the list.
                    refreshPlayerUi();

                    // A paused service shows a blinking time.
                    if (audioService != null && isPlaylistPlaying() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinker();
                    }
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing usable was loaded, so the list is built again through a full expansion.
                expandPlaylist();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Only pass the playlist to the audio service if it has none or already plays ours.
                boolean shouldReload = audioService != null &&
                        (audioService.getPlaylist() == null ||
                                audioService.getPlaylist().isSameAs(playlist));

                // Cache the shuffle and repeat mode settings before reloading the playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Audio331033_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;

                    // Restore the saved setting.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    mergeWithService(playlist);
                    updateAdapter();
                    updateModeIcons();

                    if (shouldReload) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stops the spinner even when no playlist was published.
                stopRefreshAnimation();
            } else if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331033.PlaylistManager.broadcast.ERROR".equals(action)) {
                String extraStatus = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                if (extraStatus != null) {
                    // The status name is parsed with valueOf. Only ERROR_EXPANDING changes the UI,
                    // by stopping the spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(extraStatus);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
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
    }
}
