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

import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.AdvanceReason;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.RepeatMode;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as its own click listener for the player bar and as the item-click and context-menu
 * listener that refreshList hands to PlaylistAdapter, so rows report positions back to onItemClick
 * and onCreateItemContextMenu here.
 */
public class Audio331035 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    private static boolean              initialized  = true;
    /**
     * Static and shared by every instance; only isParentReachable uses it.
     */
    private static NavigationHelper     navigationHelper = new NavigationHelper();

    /**
     * Both are created in onCreate. Many later methods call recyclerView.getAdapter() without a
     * null check, so they rely on onCreate having found R.id.recycler.
     */
    protected RecyclerView      recyclerView;
    /**
     * Supplies the first fully visible row to savePosition and scrolls back to the stored row in
     * refreshList.
     */
    protected LinearLayoutManager layoutManager;

    private int                 toolbarColor;
    /**
     * True when the playlist is built through the manager service rather than read directly from
     * resources; onStop saves and onRestart reloads only when it is set, and it survives
     * recreation through the instance state.
     */
    private boolean             playlistExpandable;
    /**
     * True only for an onCreate with no saved state. The auto-play rule in refreshList or
     * onServiceConnected runs once while it is set and then clears it, whichever of the two sees
     * both a playlist and a service first.
     */
    private boolean             firstLaunch;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean             retainingInstance;

    /**
     * Filled from the default display's rotation in onCreate; -1 means it could not be read.
     */
    private int                 rotation = -1;
    /**
     * Non-null only while the options menu holds a refresh item, which needRefresh decides in
     * onCreateOptionsMenu.
     */
    private MenuItem            refreshMenuItem;
    /**
     * Remembers that the refresh animation was requested before the menu item existed, so
     * onCreateOptionsMenu can start it once the item is created; saved across recreation.
     */
    private boolean             showProgress;
    /**
     * Decides whether the refresh action stays in the options menu; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean             needRefresh;

    /**
     * The playlist shown in the list. It can be replaced by the manager's result, or by the
     * service's own instance in onServiceConnected so both then share one object.
     */
    private Playlist            playlist;
    private PlaylistLoadTask    playlistLoadTask;
    private CacheRefreshTask    cacheRefreshTask;
    private String              statusText;
    private boolean             cacheBound;

    /**
     * Ringtone request kept while permission dialogs or the settings screen are open: the app's
     * type code (1 ringtone, 2 notification, 3 alarm) and the track index. -1 in either means no
     * request is pending.
     */
    private int                 pendingRequestCode = -1;
    private int                 pendingTrackIndex = -1;

    /**
     * Views below are looked up lazily by their setters; onStop and playTrack null some of them so
     * the next use looks them up again in the current layout.
     */
    private TextView            trackTitleView;
    private TextView            timeCurrentView;
    private TextView            timeTotalView;
    private SeekBar             seekBar;
    private ImageButton         playButton;
    private ImageButton         pauseButton;
    private AudioServiceReceiver     audioServiceReceiver;
    private SetRingtoneReceiver     ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioService        audioService;
    private AudioCacheService   cacheService;
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType          playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the old text instead of queueing
     * another toast.
     */
    private Toast               toast = null;
    // placeholder colors until applyColors() has run
    private int                 activeColor = -536870913;
    private int                 inactiveColor = -536870913;
    /**
     * serviceBound becomes true in onServiceConnected; bindPending stops onStart and playTrack
     * from binding a second time while a connection is still on its way. onStop clears both after
     * unbinding.
     */
    private boolean             serviceBound = false;
    private boolean             bindPending = false;

    /**
     * Capability switches read by onCreateItemContextMenu and onContextItemSelected; with the
     * values set here the ringtone, notification and alarm entries are offered and the share entry
     * is not.
     */
    private boolean             canSetRingtone = true;
    private boolean             canSetNotification = true;
    private boolean             canSetAlarm = true;
    private boolean             canShare = false;
    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean             showShareItem = false;
    /**
     * Toggled on each blink tick so the current-time label alternates between visible and
     * invisible.
     */
    private boolean             blinkVisible = false;

    /**
     * Created with the activity, so posted work runs on the thread that built it; the track-info
     * code posts dialog changes through it.
     */
    private final Handler       handler = new Handler();

    /**
     * Ticks while playback of this playlist is paused, flashing the elapsed time. The state
     * handlers that stop it also set the label back to VISIBLE, because a stop can land on an
     * invisible phase.
     */
    private BlinkTimer          blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (timeCurrentView != null)
            {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second for the playback position and mirrors it into the seek bar
     * and elapsed-time label. It reposts itself only while the service reports playing, so pausing
     * or stopping ends the loop after one more tick.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null && seekBar != null)
            {
                int pos = audioService.getPosition();

                // The service returns -1 when it has no position; the label then shows 0:00
                // instead of a formatted value.
                if (pos != -1)
                {
                    seekBar.setProgress(pos);
                    setTimeCurrent(TimeFormatter.format(pos));
                }
                else
                {
                    seekBar.setProgress(pos);
                    setTimeCurrent("0:00");
                }
                if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Resolved once in onCreate through AppInfo; the share actions use it to fall back to the
     * app's name when there is no track text.
     */
    int         appId = -1;
    /**
     * Filled by showTrackInfo and read by onPrepareDialog for the track-info dialog; all of them
     * are saved and restored so the dialog can be rebuilt after recreation.
     */
    String      trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    /**
     * The item whose info is being fetched. Set before showDialog(3) and cleared when the lookup
     * finishes or is cancelled; a non-null value in the saved state makes onCreate treat the start
     * as restoring track info.
     */
    AudioItem   gettingTrackInfoItem;
    TrackInfoTask   trackInfoTask;
    /**
     * Compared by isNewHtml and carried through the instance state; volatile so a value written on
     * another thread is seen by the main thread.
     */
    volatile String lastBadHtml;

    /**
     * Set when the info dialog is shown and cleared by its OK button or by cancelling it;
     * onPrepareDialog fills the dialog only while it is true.
     */
    boolean     showingTrackInfo;
    private View        trackInfoView;
    /**
     * Scroll offset of the info dialog, read from the live view in onSaveInstanceState and applied
     * again after the description is laid out.
     */
    int         trackInfoScrollY;

    /**
     * Builds the event name by lowercasing "Audio" and adding a suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {

        @Override
        public void onReceive(Context context, Intent intent)
        {
        }

    }

    /**
     * Registered in onStart for five service actions and unregistered in onStop. Every broadcast
     * is dropped unless the service is playing this screen's playlist, so another screen's
     * playback never moves this seek bar or title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!isPlayingThisPlaylist())
                return;

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action))
            {
                String playerName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter;
                // valueOf throws IllegalArgumentException for a name that is not a PlaybackState
                // constant, and NullPointerException if the STATE extra is missing.
                AudioService.PlaybackState playerState = AudioService.PlaybackState.valueOf(playerName);

                switch (playerState)
                {
                    // A new track is loading: show its text, switch to the pause button, stop any
                    // pause blink and reset the bar and clock to zero until positions arrive.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updateControls(true);

                        if (blinkTimer != null)
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        break;
                    // refreshPlayerUi sets the bar's maximum to the new duration and starts the
                    // once-a-second progress updater.
                    case Playing:
                        refreshPlayerUi();
                        updateControls(true);

                        if (blinkTimer != null)
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                        break;
                    // Only the paused state blinks the elapsed time; every other state stops the
                    // blink.
                    case Paused:
                        updateControls(false);

                        if (blinkTimer != null)
                            blinkTimer.start();
                        break;
                    case Stopped:

                        // onStop clears the cached seek bar, so a broadcast that arrives before
                        // refreshPlayerUi runs again needs this lookup.
                        if (seekBar == null)
                            seekBar = (SeekBar)findViewById(R.id.seekbar);

                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeCurrent("0:00");
                        updateControls(false);

                        if (blinkTimer != null)
                            if (timeCurrentView != null)
                            {
                                blinkTimer.stop();
                                timeCurrentView.setVisibility(View.VISIBLE);
                            }

                        // Clears the title after a stop, but keeps the "no track" message when
                        // that is what is shown.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                }

                // Rows show per-track playback state, so every state change redraws the whole
                // list.
                adapter = recyclerView.getAdapter();

                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The service reports a new position, for example after a seek; the bar and
                    // label follow without waiting for the next poll.
                    int seekPos = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setTimeCurrent(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");

                // Empty text shows the "no track" message. Non-empty text that arrives while the
                // service is stopped and the title holds something other than that message blanks
                // the title, matching what the Stopped case did.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                    nowPlayingText = getString(R.string.no_track);
                else
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track)))
                        nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action))
            {
                // A missing message leaves the current title unchanged.
                String errorMessage = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    /**
     * Registered in onStart and unregistered in onStop, for the set and error results of
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * Applies load, expand, save and error broadcasts from the playlist manager. The resulting
     * playlist is not in the intent; it is read from the manager's static current playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // playlist loaded

                Playlist playlist;
                boolean playing;

                // Worked out before the field is replaced: the service counts as playing this
                // screen's list when it has no playlist at all or holds one that isSameAs the old
                // field.
                playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio331035.this.playlist)));

                // refresh data
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                playlist = Audio331035_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio331035.this.playlist = playlist;
                    Audio331035.this.playlist.repeatMode = repeatMode;
                    Audio331035.this.playlist.shuffleMode = shuffleMode;
                    // Moves the service's current-track index onto the new list before the list
                    // and indicators are redrawn.
                    setAudioServicePlaylist(Audio331035.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // Writes the freshly loaded playlist back through the manager.
                    savePlaylist();

                    // Points the service at the new object with a zero start position, so its
                    // later transitions use the loaded data.
                    if (playing)
                    {
                        audioService.setPlaylist(Audio331035.this.playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerUi();

                    // A paused track of this playlist resumes blinking after the reload.
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        if (blinkTimer != null)
                            blinkTimer.start();
                    }
                }
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // Nothing usable was loaded, so the playlist is built again from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // playlist expanded
                Playlist playlist;
                // Same steps as for a load, except no save is requested here, because
                // expandPlaylist already asks the manager to save after expanding.
                boolean playing;

                playing = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(Audio331035.this.playlist)));
                RepeatMode repeatMode = getRepeatMode();
                ShuffleMode shuffleMode = getShuffleMode();

                playlist = Audio331035_PlaylistManager.getCurrentPlaylist();

                if (playlist != null)
                {
                    Audio331035.this.playlist = playlist;
                    Audio331035.this.playlist.repeatMode = repeatMode;
                    Audio331035.this.playlist.shuffleMode = shuffleMode;
                    setAudioServicePlaylist(Audio331035.this.playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (playing)
                    {
                        audioService.setPlaylist(Audio331035.this.playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Runs whether or not a playlist was obtained, so the spinner does not stay up.
                stopRefreshAnimation();
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
                // playlist saved
            }
            else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // error loading, saving or expanding playlist
                String statusString = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");

                // Only an expansion failure needs handling here: it is the one operation that
                // started the refresh animation. valueOf throws for an unknown status name.
                if (statusString != null)
                {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    switch (status)
                    {
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only when the service is bound, both playlists exist and this screen's playlist
     * isSameAs the service's; it gates most reactions to playback so another screen's playback is
     * left alone.
     */
    private boolean isPlayingThisPlaylist()
    {
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * Hands the playlist to the manager through its static current playlist before starting the
     * service, because the SAVE intent carries only the file name; reversing the two steps would
     * let the manager save a stale playlist.
     */
    private void savePlaylist()
    {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.action.SAVE", null, this, Audio331035_PlaylistManager.class);

        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331035_playlist.json");

        // set current playlist
        Audio331035_PlaylistManager.setCurrentPlaylist(playlist);
        // tell service to save it
        startService(intent);
    }

    /**
     * The pause button is shown only while playing this playlist and the play button otherwise;
     * the two are never visible together. Buttons are looked up again if the cached references are
     * null.
     */
    private void updateControls(boolean playing)
    {
        // A playing service that holds some other playlist shows the play button here.
        playing = (playing && isPlayingThisPlaylist());

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
        {
            if (playing)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
        {
            if (playing)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * True for a non-null string that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewHtml(String html)
    {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * Sets a sound once storage permission is in hand. The app's type code doubles as the
     * permission request code, so onRequestPermissionsResult can tell which sound to set, and the
     * pending fields keep the track index across the asynchronous permission dialog.
     */
    private void requestSetSound(int ringtoneType, int index)
    {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;

        // Storage permission is checked first; without it the request is parked in the pending
        // fields and the sound is set later from onRequestPermissionsResult.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // If an explanation to the user is needed, do it
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation here, then request permission
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingRequestCode equals the ringtoneType given to this method,
                                // so the result callback sees the same code.
                                ActivityCompat.requestPermissions(Audio331035.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                // A declined or dismissed explanation drops the parked request so
                                // a later permission result cannot act on it.
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneType);
            }
        }
        else
        {
            // permission already granted
            int realType;

            // Maps the app code to the RingtoneManager constant that setSoundAt and getTypeName
            // expect; codes outside 1 to 3 set nothing but still clear the pending request.
            switch (ringtoneType)
            {
                case 1:
                    realType = RingtoneManager.TYPE_RINGTONE;
                    setSoundAt(index, realType);
                    break;
                case 2:
                    realType = RingtoneManager.TYPE_NOTIFICATION;
                    setSoundAt(index, realType);
                    break;
                case 3:
                    realType = RingtoneManager.TYPE_ALARM;
                    setSoundAt(index, realType);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Request codes 1, 2 and 3 are the type codes from requestSetSound. An empty grant array means
     * the dialog was cancelled and nothing is set. The pending fields are cleared after every
     * code, including ones handed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case 1:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission granted
                    setSoundAt(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission granted
                    setSoundAt(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3:
            {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    // permission granted
                    setSoundAt(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * WRITE_SETTINGS cannot be granted through a runtime dialog; the user is sent to the system
     * screen for this package, opened with request code 50 so onActivityResult can resume the
     * parked request.
     */
    private void requestSettingsPermission(final int ringtoneType, final int index)
    {
        pendingRequestCode = ringtoneType;
        pendingTrackIndex = index;

        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {

                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                            {
                                // Ask the user to grant permission
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The URI must name this app's own package, or the settings screen
                                // opens for a different app.
                                intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                                startActivityForResult(intent, 50);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE:
                                // Fall through
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {

                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Code 50 is the return from the write-settings screen. If the permission is now granted and a
     * request is parked, requestSetSound runs, which may still ask for storage permission;
     * otherwise the parked request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case 50:    // returning from write settings screen
                if (canWriteSettings())
                {
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                        requestSetSound(pendingRequestCode, pendingTrackIndex);
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Loads the content ad into the layout again when the base activity reports that the delayed
     * ad load is due.
     */
    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Takes a RingtoneManager type, not the app's 1 to 3 codes, and turns it into its display name
     * for error messages; any other value throws IllegalArgumentException.
     */
    private String getTypeName(int type)
    {
        int typeResId;

        switch (type)
        {
            case RingtoneManager.TYPE_RINGTONE:
                typeResId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeResId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                typeResId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(typeResId);
    }

    /**
     * Each check that fails ends with its own toast: external storage must be mounted, a playlist
     * must exist, the index must be valid, the item must not be a live stream, and a ringtone
     * needs a phone radio. When all pass, SetRingtoneService gets the item, the playlist folder
     * and the type, and its result comes back to SetRingtoneReceiver.
     */
    private void setSoundAt(int currentIndex, int currentType)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            int type = currentType;
            int index = currentIndex;

            if (playlist != null)
            {
                AudioItem item = (playlist.isValidIndex(index) ? playlist.getItem(index) : null);

                if (item != null)
                {
                    if (item.type.isLiveStream())
                    {
                        String message = getString(R.string.unable_to_set_live_stream, getTypeName(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        // a ringtone can't be set on a device without phone
                        if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).
                                    show();
                        }
                        else
                        {
                            // start service that sets the sound
                            Intent intent = new Intent(this, SetRingtoneService.class);

                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);

                            startService(intent);
                        }
                    }
                }
                else
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
            else
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        else
        {
            // currentType is a RingtoneManager constant here, so getTypeName accepts it.
            String message = getString(R.string.unable_to_set_no_external_storage, getTypeName(currentType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share one listener, which tells them apart through the which argument; back or
     * a tap outside goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Installs newPlaylist in the service while carrying over which track the service has current.
     * When the service holds a playlist that is not isEqualTo the field but isSameAs the new one,
     * the index is kept if it still points at the service's current item, and otherwise found
     * again in the new list. A service holding an unrelated playlist is left untouched.
     */
    private void setAudioServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    // The service is playing some other playlist; installing this one would take
                    // that playback over, so the method returns.
                    if (!servicePlaylist.isSameAs(newPlaylist))
                        return;

                    // keep the service's current track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // Example: the service index is -1 but its current item is X, which sits at 5
                    // in the new list; indexOf finds 5, or indexOfUri if X is only matched by its
                    // URI, and the new list's current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);

                            if (index == -1)
                                index = newPlaylist.indexOfUri(currentItem.uri);
                        }
                        else
                            index = -1;
                    }

                    if (newPlaylist.isValidIndex(index))
                        newPlaylist.setCurrentIndex(index);
                }
                // The new playlist also takes over the service's playback state, so rows and saved
                // state show playing or paused correctly.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Builds the share text for an item. A titled item gives the title with a parenthesised list
     * of whichever of album, artist and year are non-empty, plus the URI for remote items. An
     * untitled item gives just its URI, and a null item gives an empty name inside the same
     * listening_to string.
     */
    private String getListeningText(AudioItem item)
    {
        String songName = "";
        String listeningText;

        if (item != null)
        {
            if (item.title != null && item.title.length() > 0)
            {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                songName = item.title;

                // Example: title "Song", empty album, artist "Ann", year "1999" gives "Song (Ann,
                // 1999)"; with no album, artist or year the parentheses are left out.
                if (hasAlbum || hasArtist || hasYear)
                {
                    songName += " (";

                    if (hasAlbum)
                    {
                        songName += album;

                        if (hasArtist)
                            songName += ", " + artist;

                        if (hasYear)
                            songName += ", " + year;
                    }
                    else if (hasArtist)
                    {
                        songName += artist;

                        if (hasYear)
                            songName += ", " + year;
                    }
                    else if (hasYear)
                        songName += year;

                    songName += ")";
                }

                if (item.isRemote())
                {
                    if (songName.length() > 0)
                        songName += " ";

                    songName += item.uri;
                }
            }
            else
            {
                if (item.uri != null && item.uri.length() > 0)
                    songName = item.uri;
            }
        }

        listeningText = getString(R.string.listening_to, songName);

        return listeningText;
    }

    /**
     * Creates the adapter on the first call, passing this activity for the listener roles, and
     * afterwards only swaps its playlist. Every call then scrolls back to the row savePosition
     * stored, and on a fresh launch it applies the auto-play rule once.
     */
    private void refreshList()
    {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null)
        {
            // Set up recycler
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331035);
            recyclerView.setAdapter(adapter);
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // restore list index
        SharedPreferences prefs = getPreferences(0);

        if (prefs != null)
        {
            // Reads the per-activity preferences that savePosition writes, not the named file used
            // for the modes; with no stored value the list goes to row 0.
            int index = prefs.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(index);
        }

        if (firstLaunch && playlist != null && audioService != null)
        {
            // if playback has ended, or another playlist is paused, play first track
            boolean playingSame = playlist.isSameAs(audioService.getPlaylist());

            // Track 0 starts only if playback has ended, or if another playlist is merely paused;
            // a paused track of this same playlist is left where it was.
            if (audioService.isStopped() || (audioService.isPaused() && !playingSame))
                playTrack(0);

            firstLaunch = false;
        }
    }

    /**
     * Marks the index current, hands the playlist to the service and sends a play intent with
     * TRACK_INDEX. If the adapter is missing, has no item at that index or the service is not
     * bound yet, only the current index changes.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
            playlist.setCurrentIndex(index);

        // start playing
        AudioItem item;
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

        if (adapter != null)
            item = (AudioItem) adapter.getItem(index);
        else
            item = null;

        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            // The play action and service class come from the bound service itself, so the intent
            // reaches the same service instance.
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);

            startService(intent);

            // clear cached title view so it gets looked up again
            trackTitleView = null;

            if (!serviceBound)
            {
                // delay refreshPlayerUi() until we're notified that service is bound
                bindPending = true;
                // Binding with the same intent brings the connection in; onServiceConnected then
                // calls refreshPlayerUi instead of doing it here against a service that is not
                // there yet.
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            }
            else
                refreshPlayerUi();
        }
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible (-1), along with the
     * playback state name and current track index. commit writes synchronously, so the values are
     * on disk before onPause returns.
     */
    private void savePosition()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1)
                index = 0;

            SharedPreferences prefs = getPreferences(0);

            if (prefs != null)
            {
                SharedPreferences.Editor ed = prefs.edit();

                if (ed != null)
                {
                    ed.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Named private preferences holding REPEAT_MODE and PLAYLIST_MODE; these are kept apart from
     * the per-activity preferences that savePosition uses.
     */
    private SharedPreferences getPrefs()
    {
        SharedPreferences prefs = getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", MODE_PRIVATE);

        return prefs;
    }

    /**
     * Reads the stored mode with OFF as the default. valueOf never returns null, so the playlist
     * and service fallbacks run only when no preferences object is returned; a stored name that is
     * no longer a constant throws.
     */
    private RepeatMode getRepeatMode()
    {
        RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));

        if (repeatMode == null)
        {
            // get from playlist, if any
            if (playlist != null)
                repeatMode = playlist.repeatMode;
            else
                if (audioService != null)
                    repeatMode = audioService.getRepeatMode();
                else
                    repeatMode = RepeatMode.OFF;
        }
        return repeatMode;
    }


    /**
     * Same lookup as getRepeatMode with the PLAYLIST_MODE key and SEQUENTIAL as the default.
     */
    private ShuffleMode getShuffleMode()
    {
        ShuffleMode shuffleMode = null;
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
            shuffleMode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

        if (shuffleMode == null)
        {
            // get from playlist, if any
            if (playlist != null)
                shuffleMode = playlist.shuffleMode;
            else
                if (audioService != null)
                    shuffleMode = audioService.getShuffleMode();
                else
                    shuffleMode = ShuffleMode.SEQUENTIAL;
        }
        return shuffleMode;
    }


    /**
     * Applies the mode to the service and the local playlist, updates the indicator and stores it,
     * so getRepeatMode returns it afterwards. The options menu passes a null message and so shows
     * no toast.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastMessage)
    {
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);
        if (playlist != null)
            playlist.repeatMode = repeatMode;

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * Turning shuffle on reshuffles the local playlist. The service copy is reshuffled only when
     * its order differs from the local one, so a service list already in the local order keeps
     * that order.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastMessage)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        Playlist servicePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;

            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
                    servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor ed = prefs.edit();

            if (ed != null)
            {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (toastMessage != null && toastMessage.length() > 0)
            showToast(toastMessage);
    }

    /**
     * SEQUENTIAL resets the icon and uses the inactive color; SHUFFLE keeps the current icon and
     * uses the active color. A null mode throws in the switch.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode mode)
    {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleIndicator != null)
        {
            int color;

            switch (mode)
            {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the plain repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the active color, which is applied last.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode)
    {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatIndicator != null)
        {
            int color;

            switch (mode)
            {
                case OFF:    // not repeating
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:    // repeat single song
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:    // repeat all songs in playlist
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Builds the player bar and list, restores the saved state, then takes one of three ways to a
     * playlist: wait for a manager already at work, ask the manager to load an expandable
     * playlist, or build it directly from resources. Service binding and receivers wait for
     * onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio331035_activity_title);
        ViewStub nowPlayingStub = (ViewStub) findViewById(R.id.music_controls);

        if (nowPlayingStub != null)
        {
            nowPlayingStub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id from its own layout file.
            nowPlayingStub.setInflatedId(View.NO_ID);
            View nowPlaying = nowPlayingStub.inflate();

            if (nowPlaying == null)
                nowPlayingStub.setVisibility(View.GONE);
        }

        // set up player bar buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.next);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null)
            button.setOnClickListener(this);
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null)
            button.setOnClickListener(this);

        // Later code uses recyclerView without null checks, so the layout must contain
        // R.id.recycler.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);

        recyclerView.setLayoutManager(layoutManager);

        if (appId == -1)
            appId = AppInfo.getAppId(this);

        boolean restoringTrackInfo = false;

        // If we're restarting, restore the saved state
        if (savedInstanceState != null)
        {
            // A restored info dialog or an unfinished info lookup both count as restoring track
            // info, which changes the max age used when loading below.
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The key must match the one onSaveInstanceState writes, or the value is lost on
            // recreation.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null)
                restoringTrackInfo = true;
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");

            // Puts the last status text back in the title view, so the title survives a rotation
            // before any broadcast arrives.
            if (statusText != null)
                setTrackTitle(statusText);
            showProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        firstLaunch = (savedInstanceState == null);

        // The manager is still working from before this activity was created, so no new request is
        // sent. Its result arrives through PlaylistManagerReceiver once onStart registers it, and
        // the spinner runs again only for an expansion.
        if (Audio331035_PlaylistManager.isLoadingOrExpanding(this))
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331035_track_types, R.array.Audio331035_track_files);
                needRefresh = playlistExpandable;
            }

            if (Audio331035_PlaylistManager.isExpanding(this))
                startRefreshAnimation();
        }
        else if (playlistExpandable = Playlist.isExpandable(this, R.array.Audio331035_track_types, R.array.Audio331035_track_files))
        {
            // load playlist, which will trigger expandPlaylist() if necessary
            needRefresh = true;
            long maxAge;

            // Passes a max age of 0 instead of DateUtils.DAY_IN_MILLIS (86,400,000 ms) while track
            // info is shown or being restored.
            if (showingTrackInfo || restoringTrackInfo)
                maxAge = 0L;
            else
                maxAge = DateUtils.DAY_IN_MILLIS;

            loadPlaylist(maxAge);
        }
        else
        {
            // not expandable, so just read it from the resources
            Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

            // Kept identical to the path used in expandPlaylist(), so both ways of building this
            // playlist produce the same path.
            expander.path = "Audio331035/playlist_810944_633959_331035";
            Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio331035_track_files, R.array.Audio331035_track_titles, R.array.Audio331035_track_descriptions, R.array.Audio331035_track_types);

            resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = getShuffleMode();
            resourceExpander.repeatMode = getRepeatMode();
            resourceExpander.className = getClass().getName();
            playlist = resourceExpander.build();
            refreshList();
        }

        // keep volume controls set to media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Show adViews
        LinearLayout adLayout = (LinearLayout)this.findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        // Determine the screen display rotation
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
            rotation = display.getRotation();

        // -1 tells applyColors to take the text color from the toolbar theme.
        applyColors(-1);
    }

    /**
     * Colors the player bar. swatchColor -1 means use the toolbar theme's text color; any other
     * value is used as is. Buttons, title and times get the active color, the shuffle and repeat
     * indicators the inactive one, which is derived from the active color when a toolbar theme
     * exists and otherwise equals it.
     */
    private void applyColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            // Without a toolbar theme attribute, activeColor keeps its earlier value.
            if (toolbarTheme != 0)
            {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                activeColor = swatchColor;
            }
        }
        else
            activeColor = swatchColor;

        inactiveColor = activeColor;

        int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarTheme != 0)
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setTextColor(activeColor);

        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null)
            timeView.setTextColor(activeColor);

        icon = (ImageView) findViewById(R.id.prev);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.next);
        if (icon != null)
            icon.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null)
            icon.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

        timeView = (TextView) findViewById(R.id.time_total);
        if (timeView != null)
            timeView.setTextColor(activeColor);
    }

    /**
     * Dispatches player-bar taps by view id; controls that need the service do nothing while it is
     * not bound.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewId = view.getId();

            if (viewId == R.id.play)
            {
                // Play always hands this screen's playlist to the service and starts its current
                // index, or 0 when there is no playlist.
                if (audioService != null)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;

                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                    // set track number to playlist position
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);

                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewId == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }
            }
            else if (viewId == R.id.prev)
            {
                // Previous
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.previous();
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.next)
            {
                // Next
                if (isPlayingThisPlaylist())
                {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());

                    startService(intent);
                }
                else if (playlist != null)
                {
                    playlist.advance(AdvanceReason.MANUAL);
                    android.support.v7.widget.RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else if (viewId == R.id.indicator_shuffle)
            {
                // Toggle shuffle
                ShuffleMode mode = getShuffleMode();

                if (mode == ShuffleMode.SEQUENTIAL)
                    setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                else
                    setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            else if (viewId == R.id.indicator_repeat)
            {
                // Toggle repeat
                RepeatMode mode = getRepeatMode();

                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each.
                switch (mode)
                {
                    case OFF:
                        setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Items handled here set handled; anything left unhandled goes to the superclass, whose answer
     * is returned. The shuffle entries leave handled false, so they reach the superclass too.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();
        boolean handled = false;

        switch (itemId)
        {
            case R.id.goto_current_track:
                Toast.makeText(Audio331035.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
            case R.id.shuffle_mode_on:
                setShuffleMode((itemId == R.id.shuffle_mode_off) ? ShuffleMode.SEQUENTIAL : ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
            case R.id.repeat_mode_all:
                // The repeat entries act only when a playlist exists; without one they fall
                // through to the superclass.
                if (playlist != null)
                {
                    RepeatMode repeatMode = RepeatMode.OFF;

                    switch (itemId)
                    {
                        case R.id.repeat_mode_off:
                            repeatMode = RepeatMode.OFF;
                            break;
                        case R.id.repeat_mode_single:
                            repeatMode = RepeatMode.ONE_TRACK;
                            break;
                        case R.id.repeat_mode_all:
                            repeatMode = RepeatMode.ALL_TRACKS;
                            break;
                    }

                    setRepeatMode(repeatMode, null);
                    handled = true;
                }
                break;
            case R.id.refresh:
            {
                // The scroll position is stored first, so refreshList can restore it after the
                // expanded playlist arrives.
                savePosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            case R.id.stop:
                if (audioService != null)
                {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                    startService(intent);
                }

                handled = true;
                break;
            // Share text comes first from the service's now-playing text plus the URI of a remote
            // track, then from the local current item, and finally from the app name.
            case R.id.share:
                String shareText = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getNowPlayingText();

                    // The "no track" message is not worth sharing, so it gives no text.
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                        shareText = getString(R.string.listening_to, title);

                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null && item1.isRemote())
                    {
                        if (shareText.length() > 0)
                            shareText += " ";
                        shareText += item1.uri;
                    }

                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    shareText = getListeningText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0)
                    shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);

                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
                startActivity(shareIntent);
                handled = true;
                break;
        }

        if (!handled)
        {
            if (!super.onOptionsItemSelected(item))
                return false;
            else
                handled = true;
        }

        return handled;
    }

    /**
     * Ignores null or empty messages; the single Toast is created with empty text the first time
     * and reused after that.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Runs once the bind from onStart or playTrack completes. It reconciles playlists: an empty
     * service gets this screen's list, and a service already on the same list becomes the single
     * shared object, also given to the adapter. A service on a different non-empty list is left
     * alone.
     */
    private ServiceConnection audioConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            // The binder must be the app's ServiceBinder; the service is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            serviceBound = true;
            refreshPlayerUi();

            // A track that is already paused when the screen opens starts blinking straight away.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                if (blinkTimer != null)
                    blinkTimer.start();
            }

            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    // Adopting the service's instance means index and state changes made by the
                    // service show up here without copying.
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.setPlaylist(servicePlaylist);
                }

                // On a fresh launch, track 0 is started here only if playback has ended or another
                // playlist is paused. When the playlist is still loading (null), this block is
                // skipped, firstLaunch stays set, and refreshList() applies the same rule
                // later.
                if (firstLaunch)
                {
                    boolean playingSame = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || (audioService.isPaused() && !playingSame))
                        playTrack(0);
                    firstLaunch = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        // Called when the service's process goes away; clearing the flag lets a later onStart bind
        // again.
        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * On connect it keeps the cache service and queues a save of the cache file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            cacheBound = true;
            cacheService.queueSave("Audio331035_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Both time setters look the label up once and reuse it; a missing label is skipped.
     */
    private void setTimeCurrent(String timeString)
    {
        if (timeCurrentView == null)
            timeCurrentView = (TextView) findViewById(R.id.time_current);

        if (timeCurrentView != null)
            timeCurrentView.setText(timeString);
    }

    private void setTimeTotal(String timeString)
    {
        if (timeTotalView == null)
            timeTotalView = (TextView) findViewById(R.id.time_total);

        if (timeTotalView != null)
            timeTotalView.setText(timeString);
    }

    /**
     * statusText is stored even when the view is missing, because the state receiver compares it
     * and onSaveInstanceState saves it.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(title);
    }

    /**
     * Before API 23 (M) the write-settings permission is granted at install time, so no check is
     * needed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    private boolean hasPhone()
    {
        // A null manager counts as having a phone, so ringtone setting stays allowed when
        // telephony cannot be queried.
        TelephonyManager manager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        // true unless the device reports no phone radio
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Rebuilds the player bar from the service. The seek bar is looked up fresh each time and
     * stays disabled unless the service plays this playlist; otherwise it gets the duration as its
     * maximum, the position and both time labels, a progress updater while playing, and a listener
     * that turns user drags into seeks.
     */
    private void refreshPlayerUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isPlayingThisPlaylist())
            {
                seekBar.setEnabled(false);
            }
            else        // service exists and is playing this playlist
            {
                int position;

                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // set title if not already set
                    if (trackTitleView == null)
                        setTrackTitle(audioService.getNowPlayingText());

                    position = audioService.getPosition();

                    String timeStr;
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        timeStr = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        timeStr = "0:00";
                    }

                    setTimeCurrent(timeStr);

                    int duration = audioService.getDuration();

                    // A duration of -1 shows 0:00.
                    setTimeTotal((duration != -1) ? TimeFormatter.format(duration) : "0:00");

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000);
                }
                else
                    seekBar.setProgress(0);

                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        // Only user drags seek; the updater's own setProgress calls would
                        // otherwise send seeks back to the service every second.
                        if (fromUser)
                        {
                            if (audioService != null)
                            {
                                // The label follows the drag, but the seek is sent only while the
                                // service is still on this playlist.
                                if (isPlayingThisPlaylist())
                                    audioService.seekTo(progress);
                                setTimeCurrent(TimeFormatter.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                        // not used
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                        // not used
                    }
                });

                updateControls(audioService.isPlaying());
            }
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * Cancels an info lookup that is still running and drops the service reference. Unbinding and
     * receiver removal already happened in onStop.
     */
    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    /**
     * Managed dialogs: id 2 is the info sheet, whose inflated view is kept in trackInfoView for
     * onPrepareDialog, and id 3 is the indeterminate progress shown while info is fetched.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case 2:     // track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:     // getting track info
            {
                ProgressDialog dialog = new ProgressDialog(this);

                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialogInterface)
                    {
                        // Cancelling the progress dialog stops the lookup, forgets the item and
                        // removes the dialog, so the next showDialog(3) builds and prepares it
                        // from scratch.
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Preparing dialog 3 starts the info lookup each time it is shown, and preparing dialog 2
     * copies the stored track-info strings into its views, hiding each empty field.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case 3:     // getting track info
            {
                if (gettingTrackInfoItem != null)
                {
                    final AudioItem item = gettingTrackInfoItem;

                    // Live streams fetch their status page by URI, but only when that URI differs
                    // from lastBadHtml; otherwise the empty metadata goes straight to
                    // showTrackInfo.
                    if (item.type.isLiveStream())
                    {
                        if (isNewHtml(item.uri))
                        {
                            gettingTrackInfoItem = item;
                            Downloader downloader = new Downloader(new Audio331035$16(this, item));

                            trackInfoTask = downloader;
                            downloader.execute(item.uri);
                        }
                        else
                            showTrackInfo(item, TrackMetadata.empty());
                    }
                    else
                    {
                        gettingTrackInfoItem = item;
                        final Audio331035$17 remoteInfoListener = new Audio331035$17(this, item);

                        if (item.isAsset())
                        {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(remoteInfoListener);

                            trackInfoTask = assetInfoTask;

                            try
                            {
                                AssetFileDescriptor afd = null;

                                String uriString = item.uri;
                                String folder = (playlist != null) ? playlist.folder : null;

                                // Example: folder "music" and URI "a.mp3" open the asset
                                // "music/a.mp3"; with no folder the URI is opened as is.
                                if (folder != null && !"".equals(folder))
                                    uriString = folder + "/" + uriString;
                                afd = getAssets().openFd(uriString);
                                assetInfoTask.execute(afd);
                            }
                            catch (IOException ex)
                            {
                                ex.printStackTrace();

                                // A missing asset ends the lookup at once, and the failure is told
                                // through a posted helper rather than from inside this callback.
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;

                                if (handler != null)
                                    handler.post(new Audio331035$18(this, item));
                            }
                        }
                        else        // remote stream
                        {
                            RemoteInfoTask remoteInfoTask = new RemoteInfoTask(remoteInfoListener);

                            trackInfoTask = remoteInfoTask;
                            remoteInfoTask.execute(item.uri);
                        }
                    }
                }
                else if (handler != null)
                    // Nothing to fetch; the dialog is dismissed by a post rather than from
                    // inside onPrepareDialog, and the failure is told.
                    handler.post(new Audio331035$19(this));
                break;
            }
            case 2:     // track info
                // Fills the sheet only while it is meant to be showing and its view exists. Each
                // field's heading, divider line and text share one visibility, so an empty field
                // leaves no empty heading behind.
                if (showingTrackInfo && trackInfoView != null)
                {
                    TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

                    if (titleView != null)
                        titleView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.VISIBLE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.VISIBLE);
                        if (artistView != null)
                        {
                            artistView.setText(trackInfoArtist);
                            artistView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (artistHeading != null)
                            artistHeading.setVisibility(View.GONE);
                        if (artistLine != null)
                            artistLine.setVisibility(View.GONE);
                        if (artistView != null)
                            artistView.setVisibility(View.GONE);
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.VISIBLE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.VISIBLE);
                        if (albumView != null)
                        {
                            albumView.setText(trackInfoAlbum);
                            albumView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (albumHeading != null)
                            albumHeading.setVisibility(View.GONE);
                        if (albumLine != null)
                            albumLine.setVisibility(View.GONE);
                        if (albumView != null)
                            albumView.setVisibility(View.GONE);
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0)
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.VISIBLE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.VISIBLE);
                        if (yearView != null)
                        {
                            yearView.setText(trackInfoYear);
                            yearView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (yearHeading != null)
                            yearHeading.setVisibility(View.GONE);
                        if (yearLine != null)
                            yearLine.setVisibility(View.GONE);
                        if (yearView != null)
                            yearView.setVisibility(View.GONE);
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.VISIBLE);
                        if (shoutcastView != null)
                        {
                            shoutcastView.setText(trackInfoShoutcast);
                            shoutcastView.setVisibility(View.VISIBLE);
                        }
                    }
                    else
                    {
                        if (shoutcastHeading != null)
                            shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastLine != null)
                            shoutcastLine.setVisibility(View.GONE);
                        if (shoutcastView != null)
                            shoutcastView.setVisibility(View.GONE);
                    }

                    View description = trackInfoView.findViewById(R.id.description_heading);
                    View line = trackInfoView.findViewById(R.id.description_line);
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                    {
                        if (description != null)
                            description.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (tv != null)
                        {
                            tv.setText(trackInfoDescription);
                            tv.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                            if (scrollView != null)
                                scrollView.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                        }
                    }
                    else
                    {
                        if (description != null)
                            description.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (tv != null)
                            tv.setVisibility(View.GONE);
                    }
                }
                break;
            default:
                break;
        }
    }

    /**
     * Ends the lookup state at once, then on the handler's thread removes the progress dialog,
     * fills the info fields and opens dialog 2. Artist, album and year are always blanked here;
     * only the title, stream status and description carry data.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;

        if (handler != null)
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    removeDialog(3);

                    // The empty metadata is compared by identity, so only the shared empty()
                    // instance or null counts as no metadata.
                    if (metadata == null || metadata == TrackMetadata.empty())
                    {
                        // no metadata, so show only the item's own info
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    }
                    else
                    {
                        String newline = System.getProperty("line.separator");

                        // Example: item title "Radio" and song title "Tune" give "Radio", a blank
                        // line, then "Tune".
                        if (metadata.getSongTitle().length() > 0)
                            trackInfoTitle = item.title + newline + newline + metadata.getSongTitle();
                        else
                            trackInfoTitle = item.title;

                        // The status line reads online for any non-zero status, followed by
                        // listener counts, peak, maximum and bitrate, one per line.
                        trackInfoShoutcast = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + newline +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + newline +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + newline +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;

                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }
            });
    }

    /**
     * The steps the track-info helpers (Audio331035$16 to $19) take on this screen: handleMetadata
     * hands a stream's status to showTrackInfo, resetTrackInfo forgets the finished lookup,
     * scrollTrackInfoToTop opens the info at its top.
     */
    void handleMetadata(AudioItem item, TrackMetadata metadata)
    {
        showTrackInfo(item, metadata);
    }

    void resetTrackInfo()
    {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
    }

    void scrollTrackInfoToTop()
    {
        trackInfoScrollY = 0;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Builds the options menu from the shown flags: the share item is pinned to the action bar
        // only when showShareItem is set and removed otherwise, and the refresh item exists only
        // when needRefresh is set.
        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareItem)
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
            menu.removeItem(R.id.share);

        if (needRefresh)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            // A refresh requested before the menu existed is started now that its item is there.
            if (showProgress)
                startRefreshAnimation();
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries always match the
     * stored modes rather than the last tap.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        // find the shuffle/repeat sub-menu and set the appropriate item to checked
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                ShuffleMode shuffle = getShuffleMode();
                int checkItemId = (shuffle == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                MenuItem subItem = subMenu.findItem(checkItemId);

                if (subItem != null)
                    subItem.setChecked(true);
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {

                RepeatMode repeat = getRepeatMode();
                // OFF's entry is checked unless the stored mode says otherwise.
                int checkItemId = R.id.repeat_mode_off;

                switch (repeat)
                {
                    case OFF:
                        checkItemId = R.id.repeat_mode_off;
                        break;
                    case ALL_TRACKS:
                        checkItemId = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        checkItemId = R.id.repeat_mode_single;
                        break;
                }
                MenuItem subItem = subMenu.findItem(checkItemId);

                if (subItem != null)
                    subItem.setChecked(true);
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onPause()
    {
        // The list position is stored on every pause, so refreshList can return to it after the
        // activity comes back or is recreated.
        super.onPause();

        // stash current index in shared prefs
        savePosition();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Saves everything onCreate reads back, using the same keys; the scroll offset is taken
        // from the live info view only while that sheet is showing.
        super.onSaveInstanceState(savedInstanceState);

        if (gettingTrackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);

            if (scrollView != null)
            {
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
        savedInstanceState.putBoolean("StartProgressWhenActionReady", showProgress);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState)
    {
        super.onRestoreInstanceState(savedState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Marks that the activity is being recreated with retained state; onPause clears the mark.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onRestart()
    {
        // Only expandable playlists are refreshed here, from the manager's recorded status:
        // EXPANDED rebuilds from resources, SAVED reloads the stored file with a one-day age
        // limit, and any other status does nothing.
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();
            PlaylistStatus status = Audio331035_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * A real swatch color becomes the player bar's background; the swatch text color always goes
     * to applyColors, where -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor)
    {
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null)
                playerLayout.setBackgroundColor(toolbarColor);
        }

        applyColors(swatchTextColor);
    }

    @Override
    protected void onStart()
    {
        // Binds the audio service, registers the receivers and redraws the player bar; onStop
        // undoes each step.
        super.onStart();

        // check player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Binding with the START action brings the service up if needed; onServiceConnected
        // finishes the setup.
        if (!serviceBound && !bindPending)
        {
            bindPending = true;
            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // register now-playing-track receiver
        if (audioServiceReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, filter);
        }

        // register Ringtone set/error receiver
        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistManagerReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();

            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, filter);
        }

        // Configure image, title, etc on player controls
        refreshPlayerUi();
    }

    @Override
    protected void onStop()
    {
        // Saves the expandable playlist unless the manager is already saving or expanding, which
        // would race with this save.
        super.onStop();

        if (playlistExpandable && !Audio331035_PlaylistManager.isSavingOrExpanding(this))
            savePlaylist();

        if (cacheRefreshTask != null)
        {
            cacheRefreshTask.cancel(true);
            cacheRefreshTask = null;
        }

        // Unbinds only when bound and clears both flags, so the next onStart binds afresh.
        if (serviceBound)
        {
            unbindService(audioConnection);
            serviceBound = false;
            bindPending = false;
        }

        if (audioServiceReceiver != null)
        {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next start looks them up in the current layout.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    /**
     * Asks the manager to read the stored playlist file, with maxAge as the age limit in
     * milliseconds; the answer is PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to
     * expandPlaylist.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.action.LOAD", null, this, Audio331035_PlaylistManager.class);

        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331035_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Builds an unexpanded playlist with the same path as the resource branch in onCreate, parks
     * it in the manager's static current playlist and sends the resource array ids to expand it,
     * asking for a save afterwards. The spinner stops on PLAYLIST_EXPANDED, ERROR_EXPANDING or
     * onStop.
     */
    private void expandPlaylist()
    {
        // Built with the application context rather than the activity.
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331035.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331035_PlaylistManager.class);

        // Create and set current Playlist so the manager service can expand it
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);

        expander.path = "Audio331035/playlist_810944_633959_331035";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist newPlaylist = expander.build();
        Audio331035_PlaylistManager.setCurrentPlaylist(newPlaylist);

        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331035_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331035_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331035_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331035_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331035_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio331035_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        // Matches the word getEventName lowercases into "audio_event".
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Background pass that reconciles the cache service's records with the files and with what is
     * playing. Everything is read through its activity field, which must be set before execute.
     */
    final class CacheRefreshTask extends AsyncTask
    {
        Audio331035                 activity;

        @Override
        protected Object doInBackground(Object[] p1)
        {
            boolean updateNeeded = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                // With caching enabled a cached flag is kept only if its file exists; with it
                // disabled cacheFileExists stays false, so every cached flag in the playlist is
                // cleared.
                boolean autoDelete = CacheSettings.isCacheEnabled();
                boolean autoQueue = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)      // do it with service
                {
                    int count;
                    // When the service holds another playlist, the current item is the empty item,
                    // so no row here is treated as the one playing.
                    boolean currentIsPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = (currentIsPlaying) ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    count = activity.playlist.size();

                    for (int i = 0; i < count && !this.isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);

                            if (activity.cacheService.isKnown(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.cached)
                                {
                                    boolean cacheFileExists = false;

                                    if (autoDelete && activity.cacheService != null && url != null && url.length() > 0)
                                    {
                                        File file = new File(activity.cacheService.getPath(url));

                                        cacheFileExists = file.exists();
                                    }

                                    if (!cacheFileExists)
                                    {
                                        activity.cacheService.setCached(url, false);
                                        updateNeeded = true;
                                    }
                                }

                                // Queued items are downloaded when auto-download is on, unless
                                // they are not cacheable or are live streams. A row still marked
                                // playing or streaming that is not the current track of this
                                // playlist is set to STOPPED.
                                if (autoQueue && cacheItem.state == CacheItem.CacheState.QUEUED)
                                {
                                    if (item.isCacheable() && !item.type.isLiveStream())
                                        activity.cacheService.download(item.uri, false, false);
                                }
                                else if ((cacheItem.state == CacheItem.CacheState.PLAYING ||
                                        cacheItem.state == CacheItem.CacheState.STREAMING) && (!currentIsPlaying || !isCurrentItem))
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updateNeeded = true;
                                }
                            }

                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused.
                            if (currentIsPlaying && isCurrentItem)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                    else
                                        activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                    updateNeeded = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                    updateNeeded = true;
                                }
                            }
                        }
                    }
                }
                else                                    // do it without service
                {
                    // Without a service only the file check runs; playback states are left as they
                    // are.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);

                        if (item != null)
                        {
                            String url = item.uri;

                            if (activity.cacheService.isKnown(url))
                            {
                                CacheItem cacheItem = activity.cacheService.getItem(url);

                                if (cacheItem.cached)
                                {
                                    boolean cacheFileExists = false;

                                    if (autoDelete && activity.cacheService != null && url != null && url.length() > 0)
                                    {
                                        File file = new File(activity.cacheService.getPath(url));

                                        cacheFileExists = file.exists();
                                    }

                                    if (!cacheFileExists)
                                    {
                                        activity.cacheService.setCached(url, false);
                                        updateNeeded = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // The result tells onPostExecute whether any record changed and the list needs a
            // redraw.
            return new Boolean(updateNeeded);
        }

        @Override
        protected void onCancelled()
        {
        }

        @Override
        protected void onPostExecute(Object result)
        {
            Boolean updateNeeded = (Boolean) result;

            // A cancelled task does not touch the views, because onStop may already have run.
            if (!isCancelled())
                if (updateNeeded && activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();

                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
        }
    }

    /**
     * Expands the refresh item's action view when the item exists; otherwise showProgress records
     * the request so onCreateOptionsMenu starts it later.
     */
    private void startRefreshAnimation()
    {
        boolean needStart = true;

        if (refreshMenuItem != null)
        {
            MenuItemCompat.expandActionView(refreshMenuItem);
            needStart = false;
        }
        showProgress = needStart;
    }

    /**
     * Also clears showProgress, so a rebuilt menu does not start spinning again.
     */
    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
            MenuItemCompat.collapseActionView(refreshMenuItem);
        showProgress = false;
    }

    @Override
    protected void setContentView()
    {
        // The base activity calls this to set the layout, which the ViewStub and views looked up
        // in onCreate come from.
        this.setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable()
    {
        // Reachability of the parent screen is decided by the shared NavigationHelper with the
        // "material" style.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    public void onItemClick(int position)
    {
        // Negative positions, such as a row with no adapter position (-1), are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Each added item carries the track position as its item id and the action as its group id,
     * which onContextItemSelected decodes. An invalid position leaves the menu empty, and the
     * ringtone entry is offered only on a device with a phone radio.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position)
    {
        AudioItem item = null;

        if (playlist != null && playlist.isValidIndex(position))
        {
            item = playlist.getItem(position);

            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            }
            else
                menu.setHeaderTitle(R.string.audio_context_menu_title);

            if (canSetRingtone && hasPhone())
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            if (canSetNotification)
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            if (canSetAlarm)
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            if (canShare)
                menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * itemId is the track position from onCreateItemContextMenu and groupId selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int itemId = item.getItemId();

        // An item id of -1 did not come from this menu, so the superclass handles it.
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int groupId = item.getGroupId();
        AudioItem audioItem;

        switch (groupId)
        {
            // Download-and-play goes through the bound cache service, or else through a DOWNLOAD
            // intent with AUTOPLAY set; cacheable non-live items only.
            case 11:    // download and play
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                            cacheService.download(audioItem.uri, false, true);
                        else
                        {
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                            this.startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            }
            case 12:    // download
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                            this.startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            // Cancelling needs the bound cache service; without it the method still ends by
            // returning true.
            case 13:    // cancel download
            {
                if (playlist != null && cacheService != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;
            }
            // Groups 14 and 15 both start the track at this position.
            case 14:
            case 15:    // play
            {
                playTrack(itemId);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            case 16:    // pause
            {
                if (audioService != null)
                {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());

                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 17:    // stop
            {
                if (audioService != null)
                {
                    if (playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());

                        this.startService(intent);
                        return true;
                    }
                }
                break;
            }
            case 18:    // reset position
            {
                if (audioService != null && playlist != null)
                {
                    boolean needRefresh = false;

                    // For the current track the service seeks to 0 and the cached progress is
                    // cleared too; for any other track only the cached progress is cleared, which
                    // needs the cache service.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(itemId), 0);
                        needRefresh = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemId), 0);
                        needRefresh = true;
                    }

                    if (needRefresh)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;
            }
            case 19:    // delete cached file
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                            return true;
                        }
                        else
                        {
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);

                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                            this.startService(intent);
                            return true;
                        }
                    }
                }
                break;
            }
            case 6:     // track info
            {
                if (playlist != null)
                {
                    audioItem = playlist.getItem(itemId);
                    if (audioItem != null)
                    {
                        // The dialog's onPrepareDialog reads gettingTrackInfoItem, so it must be
                        // set before showDialog(3).
                        audioItem.type.isLiveStream();
                        gettingTrackInfoItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }
            case 1:     // ringtone
                // With settings writable the request goes straight to requestSetSound, which may
                // still ask for storage permission; otherwise the settings screen comes first. The
                // same pattern holds for the notification and alarm groups.
                if (canSetRingtone)
                {
                    if (canWriteSettings())
                        requestSetSound(1, itemId);
                    else
                        requestSettingsPermission(1, itemId);
                    return true;
                }
                break;
            case 2:     // notification sound
                if (canSetNotification)
                {
                    if (canWriteSettings())
                        requestSetSound(2, itemId);
                    else
                        requestSettingsPermission(2, itemId);
                    return true;
                }
                break;
            case 3:     // alarm sound

                if (canSetAlarm)
                {
                    if (canWriteSettings())
                        requestSetSound(3, itemId);
                    else
                        requestSettingsPermission(3, itemId);
                    return true;
                }
                break;

            case 4:     // share
                if (canShare)
                {
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        audioItem = playlist.getItem(itemId);

                        if (audioItem != null)
                        {
                            String listeningText = getListeningText(audioItem);

                            // getListeningText always wraps the name in the listening_to string,
                            // so this app-name fallback runs only when that string comes out
                            // empty.
                            if (listeningText.length() == 0)
                                listeningText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));

                            shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, listeningText);
                        }
                        else
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                    else
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        // Groups that break out of the switch still report the selection as handled.
        return true;
    }
}
