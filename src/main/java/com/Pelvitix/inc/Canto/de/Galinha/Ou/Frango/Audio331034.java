/*
 * An audio-list screen that shows a playlist in a RecyclerView under a bar of transport controls,
 * and drives playback by sending action intents to a bound AudioService. The playlist is built in
 * place from resource arrays or, when those arrays are expandable, loaded or expanded by a
 * separate playlist-manager service that reports back through broadcasts handled by
 * PlaylistManagerReceiver. onStart binds the audio service and registers three receivers, and
 * onStop undoes both, so the screen follows service state only while started. Shuffle and repeat
 * modes are stored in a private preferences file and pushed to both the shown playlist and the
 * service's playlist. Context-menu actions set a track as a system sound after a two-step
 * permission flow, share it, manage cached downloads, or open track-info dialogs that background
 * tasks fill in.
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

public class Audio331034
        extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    /**
     * Static, so every instance of this screen shares one helper; only isParentReachable uses it.
     */
    private static AndromoActivity.NavigationHelper navigationHelper =
            new AndromoActivity.NavigationHelper();
    private static boolean autoSave = true;
    /**
     * Last text put on the track title label. setTrackTitle records it, it is saved and restored
     * with the instance state, and the receivers compare it with the no_track string to decide
     * whether to blank the title.
     */
    private String statusText;
    /**
     * The playlist shown in the list. It can be a different object from the service's playlist;
     * isSameAs is what decides whether the service is playing this list, and onServiceConnected
     * may swap in the service's own instance.
     */
    private Playlist currentPlaylist;
    private PlaylistLoadTask cacheListener;
    /**
     * Action code waiting on a permission: 1 ringtone, 2 notification sound, 3 alarm sound, -1 for
     * nothing pending. The same value is used as the permission request code, so
     * onRequestPermissionsResult can map it back to a RingtoneManager type.
     */
    private int pendingType = -1;
    /**
     * Playlist row index that goes with pendingType; -1 when nothing is pending. Every deny,
     * cancel or permission result resets both fields together.
     */
    private int pendingIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Compared by differsFromLast and carried through saved instance state under its own key;
     * nothing shown here assigns it apart from that restore.
     */
    volatile String lastBadHtml;
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppId; it is then passed to
     * AppInfo.getAppName when a share text falls back to the app name.
     */
    int defaultColor = -1;
    private Toast toast = null;
    /**
     * ARGB 0xDFFFFFFF is white with alpha 223 of 255. It stays that way until applyColors replaces
     * both colors from the theme or the toolbar swatch.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = 0xDFFFFFFF;
    private int toolbarColor;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView timeCurrent;
    private TextView timeTotal;
    private SeekBar seekBar;
    /**
     * serviceBound becomes true in onServiceConnected. bindPending is set as soon as a bind is
     * requested, so a second onStart before the connection arrives does not bind again; onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioService audioService;
    /**
     * Feature switches read by onCreateItemContextMenu and onContextItemSelected. A menu entry is
     * only added, and its action only run, when the matching switch is on.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean shareInMenu = false;
    /**
     * Each receiver is created and registered in onStart and unregistered and nulled in onStop, so
     * a non-null field means it is currently registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private Audio331034.CacheSyncTask syncTask;
    /**
     * The visibility the blinker applies on its next tick, flipped after each tick.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built it. Track-info
     * callbacks use it to show and remove dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read once in onCreate; -1 until then or when there is no default display.
     */
    private int displayRotation = -1;
    // Toggles the current time label while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The timer can tick before the label has been looked up, so a null label skips the
            // tick without flipping blinkOn. blinkOn starts false, so the first tick hides the
            // label and the second shows it again.
            if (timeCurrent != null) {
                if (blinkOn) {
                    timeCurrent.setVisibility(View.VISIBLE);
                } else {
                    timeCurrent.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * Polls the service once a second and mirrors its position on the seek bar and time label. It
     * reschedules itself only while the service reports playing, so a pause or stop ends the loop
     * after one more tick. A position of -1 means the service has none, and the label then shows
     * 0:00.
     */
    private Runnable seekUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // The runnable is posted on the seek bar, so it only runs while that view
                        // is attached; updateSeekBar restarts it when playback resumes.
                        seekBar.postDelayed(seekUpdater, 1000L);
                    }
                }
            }
        }
    };
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder holding a reference to the service; the cast assumes
            // AudioService returns that type.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            // The seek bar and the blink state follow whatever the service was already doing
            // before this screen attached, such as a track paused from elsewhere.
            updateSeekBar();
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlink();
            }

            // Aligns the two playlists. If the service has no tracks it is given the shown list
            // without starting playback. If it already plays the same playlist, the service's
            // instance replaces the shown one and goes into the adapter, so the rows reflect the
            // service's current index and state. Any other service playlist is left alone.
            if (currentPlaylist != null && audioService != null) {
                final Playlist appPlaylist = audioService.getPlaylist();
                if (appPlaylist == null || appPlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (currentPlaylist.isSameAs(appPlaylist)) {
                    // From here on the screen and the service share one Playlist object, so
                    // changes made by the service are seen by the adapter without copying.
                    currentPlaylist = appPlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(appPlaylist);
                    }
                }
                // Runs only on a fresh launch, under the same rule as refreshList. Clearing the
                // flag keeps a later rebind from starting track 0 again.
                if (needsSync) {
                    final boolean same = currentPlaylist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !same)) {
                        playTrack(0);
                    }
                    needsSync = false;
                }
            }

            // Indicators are refreshed after binding because getRepeatModeSetting and
            // getShuffleModeSetting can fall back to the service's modes.
            refreshIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its reference, so calls that test it
            // for null still reach the old service object.
            serviceBound = false;
        }
    };
    /**
     * True only when onCreate ran without saved state. Whichever of refreshList or
     * onServiceConnected first runs with both a playlist and the service available applies the
     * start-up rule and clears it.
     */
    private boolean needsSync;
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the audio connection. On connect the cache service is asked
            // to queue a save under this screen's cache file name.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.queueSave("Audio331034_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Also drops cacheListener, so nothing keeps listening to a cache service that is
            // gone.
            cacheBound = false;
            cacheListener = null;
        }
    };
    /**
     * Set in onRetainCustomNonConfigurationInstance, which runs during a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingConfig;
    private View trackInfoView;
    /**
     * The track-info dialog (id 2) content, written by applyTrackInfo, read by onPrepareDialog and
     * carried across recreation through the instance state.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The refresh menu item whose expanded action view serves as the busy indicator. It is null
     * before the menu exists or when the menu dropped the item.
     */
    private MenuItem refreshItem;
    /**
     * Records that startRefreshing ran before the menu existed; onCreateOptionsMenu starts the
     * indicator once the item is there.
     */
    private boolean progressWhenReady;
    /**
     * True when the resource arrays must go through the playlist manager (load from json, or
     * expand) instead of being built in place.
     */
    private boolean playlistExpandable;
    /**
     * Keeps the refresh item in the options menu; it is only set when the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is up. The dialog's OK and cancel listeners clear it, and it is saved so
     * a recreated screen can restore the dialog's scroll position.
     */
    boolean showingTrackInfo;
    /**
     * Item whose info is being fetched. It is saved as a Parcelable, and a non-null value after
     * restore makes onCreate load the playlist with a zero maximum age.
     */
    AudioItem trackInfoItem;
    /**
     * The running info fetch; it is cancelled when the progress dialog is cancelled and in
     * onDestroy.
     */
    TrackInfoTask trackInfoTask;

    /**
     * A color of -1 means use the text color of the toolbar theme attribute; when that attribute
     * is missing, activeColor keeps its earlier value. The inactive color is then derived from the
     * active one through the same theme, or stays equal to it. Transport buttons and time labels
     * get the active color, while shuffle and repeat start inactive until their indicator updates
     * re-tint them for the current mode.
     */
    private void applyColors(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Context context = ThemeUtils.getThemedContext(this, themeResId);
                color = ThemeUtils.getTextColor(context);
                this.activeColor = color;
            }
        } else {
            this.activeColor = color;
        }
        this.inactiveColor = this.activeColor;

        // The theme is resolved a second time here because the branch above skips it when an
        // explicit color is passed, and the inactive color is needed in both cases.
        int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            Context context = ThemeUtils.getThemedContext(this, theme);
            this.inactiveColor = ThemeUtils.getInactiveColor(context, this.activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps the icon's alpha shape and replaces its pixels with the given color, so
            // one drawable serves every theme.
            play.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeColor);
        }
    }

    /**
     * Fills the track-info fields from a list item and optional stream metadata. With no metadata,
     * or the shared empty instance (compared by identity), only the item's title is used.
     * Otherwise the stream's song title is appended after a blank line, and a block lists online
     * or offline status (status other than 0 counts as online), current and unique listeners,
     * peak, maximum and bitrate, each on its own line. Artist, album and year are always cleared,
     * so those sections are hidden when the dialog is prepared.
     */
    private void applyTrackInfo(AudioItem item, TrackMetadata metadata) {
        String extra = "";
        if (metadata == null || metadata == TrackMetadata.empty()) {
            this.trackInfoTitle = item.title;
        } else {
            final String NL = System.getProperty("line.separator");
            String text = metadata.getSongTitle();
            if (text.length() > 0) {
                this.trackInfoTitle = item.title + NL + NL + text;
            } else {
                this.trackInfoTitle = item.title;
            }

            text = getString(metadata.status != 0 ?
                            R.string.metadata_status_online : R.string.metadata_status_offline);
            extra = text + NL +
                    getString(R.string.metadata_current_listeners,
                            metadata.currentListeners, metadata.uniqueListeners) + NL +
                    getString(R.string.metadata_peak_listeners, metadata.peakListeners) + NL +
                    getString(R.string.metadata_max_listeners, metadata.maxListeners) + NL +
                    getString(R.string.metadata_bitrate, metadata.bitrate);
        }

        this.trackInfoShoutcast = extra;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        // The description comes from the list item even when metadata was found.
        this.trackInfoDescription = item.description;
    }

    /**
     * Second step of the set-as-sound flow, run once writing system settings is allowed. The
     * pending pair is stored first because the permission callback and the rationale dialog need
     * it later. With storage permission already granted the action runs at once; otherwise the
     * request is made with the action code as request code and the work resumes in
     * onRequestPermissionsResult.
     */
    private void checkPermissionAndSet(final int type, final int index) {
        this.pendingType = type;
        this.pendingIndex = index;

        // Ensure the required permission is granted.
        if (ContextCompat
                .checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted.
            if (ActivityCompat
                    .shouldShowRequestPermissionRationale
                            (this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show a message explaining the request.
                final String message = getString(R.string.file_save_permission_request);
                // showConfirmDialog wires this one listener to both buttons, so `which` tells OK
                // from Cancel; anything but OK drops the pending action.
                final DialogInterface.OnClickListener clickListener =
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The request code is read from the field, not from the method
                                // parameter; checkPermissionAndSet set both to the same value
                                // before the dialog opened.
                                ActivityCompat
                                        .requestPermissions(
                                                Audio331034.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingType);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener =
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };
                showConfirmDialog(message, clickListener, cancelListener);
            } else {
                // No explanation needed, request the permission.
                ActivityCompat
                        .requestPermissions(Audio331034.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }

            // ActivityCompat.requestPermissions callback will be delivered to onRequestPermissionsResult
        } else {
            // Permission has already been granted.

            switch (type) {
                // Action codes map to RingtoneManager types: 1 ringtone, 2 notification, 3 alarm.
                // Other codes do nothing but still clear the pending pair below.
                case 1:
                    setAsSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setAsSound(index, RingtoneManager.TYPE_ALARM);
                    break;

                default:
                    break;
            }

            // Only the immediate path clears the pending pair here; the asynchronous paths clear
            // it in the dialog listeners or in onRequestPermissionsResult.
            this.pendingType = -1;
            this.pendingIndex = -1;
        }
    }

    /**
     * True for a non-null string not equal to lastBadHtml; while lastBadHtml is null every
     * non-null string differs. onPrepareDialog uses it to choose between downloading stream
     * metadata and showing an empty result.
     */
    private boolean differsFromLast(String newHtml) {
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * Describes the playlist for the manager to expand from the resource arrays, and asks it to
     * save the result to the json file afterwards. The path must stay equal to the one in onCreate.
     * The spinner starts now and stops on PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        // The application context outlives this activity, which suits an intent handed to a
        // long-running service.
        final Context context = getApplicationContext();
        Intent intent = new Intent(context, Audio331034_PlaylistManager.class);

        intent.setAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.action.EXPAND");

        // The playlist description travels to the manager through its static setCurrentPlaylist,
        // not inside the intent; the intent carries only resource ids, the file name and the save
        // flag.
        Playlist.PlaylistExpander builder =
                new Playlist.PlaylistExpander(this);
        builder.path = "Audio331034/playlist_810944_633959_331034";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        // The stored shuffle and repeat modes go into the expanded playlist, so a refresh keeps
        // the user's choice.
        builder.shuffleMode = getShuffleModeSetting();
        builder.repeatMode = getRepeatModeSetting();
        builder.className = getClass().getName();
        Audio331034_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra(
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio331034_track_files);
        intent.putExtra(
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio331034_track_titles);
        intent.putExtra(
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio331034_track_descriptions);
        intent.putExtra(
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio331034_track_types);
        intent.putExtra(
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331034_playlist.json");
        // With this flag set the manager also writes the json file, so the next loadPlaylist can
        // find it instead of expanding again.
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        // The busy indicator runs until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an
        // ERROR_EXPANDING status.
        startRefreshing();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331034_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    private static String getEventName() {
        // "Audio".toLowerCase() gives "audio", so the result is "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Names of the activities treated as parents, read from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Private preferences file holding REPEAT_MODE and PLAYLIST_MODE. It is a different file from
     * the one getPreferences returns, which savePosition and refreshList use for list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, defaulting to OFF when nothing is stored. A stored name that
     * is not an enum constant makes valueOf throw IllegalArgumentException. The fallback chain
     * (shown playlist, then service, then OFF) runs only when there is no preferences object.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        Playlist.RepeatMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName =
                    prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(modeName);
        }
        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.repeatMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatModeSetting with the PLAYLIST_MODE key and SEQUENTIAL as default; an
     * unknown stored name also makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        Playlist.ShuffleMode mode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final String modeName =
                    prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(modeName);
        }
        if (mode == null) {
            if (this.currentPlaylist != null) {
                mode = this.currentPlaylist.shuffleMode;
            } else if (this.audioService != null) {
                mode = this.audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * Label used in the storage and live-stream error toasts of setAsSound. Only the three
     * RingtoneManager types are accepted; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type) {
        int labelId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                labelId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                labelId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                labelId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(labelId);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is decided by the shared helper for the "material" key.
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the path the
     * service maps that uri to. With no cache service every file counts as not cached.
     */
    private boolean isCachedFile(String uri) {
        return cacheService != null &&
               uri != null &&
               uri.length() > 0 &&
               new File(cacheService.getPath(uri)).exists();
    }

    /**
     * A missing TelephonyManager counts as phone-capable; only PHONE_TYPE_NONE does not. The
     * result hides the ringtone menu entry and makes setAsSound refuse ringtones.
     */
    private boolean isPhoneCapable() {
        final TelephonyManager manager =
                (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Means the service's playlist is this screen's playlist, not that audio is playing.
     * Receivers, seeking and the prev/next buttons use it to tell whether service events concern
     * this list.
     */
    private boolean isPlayingPlaylist() {
        final boolean result = this.audioService != null &&
                this.currentPlaylist != null &&
                this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
        return result;
    }

    /**
     * Asks the manager to load the saved json file when it is no older than maxElapsed
     * milliseconds. onCreate and onRestart pass 1000*60*60*24 = 86,400,000, one day; onCreate
     * passes 0 when track info was showing. The outcome arrives as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED, and the latter leads to expandPlaylist.
     */
    private void loadPlaylist(long maxElapsed) {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.action.LOAD",
                null,
                this,
                Audio331034_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331034_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxElapsed);
        startService(intent);
    }

    @Override
    public void onItemClick(int index) {
        // A negative index, such as RecyclerView.NO_POSITION (-1) for a row that is going away, is
        // ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);

        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of requestWriteSettingsPermission. The result code is not
        // consulted; the setting is read again, and if writing is now allowed the flow continues
        // to the storage step with the saved pending pair.
        if (requestCode == 50) {
            // Returning from the system's write settings screen.
            if (canWriteSettings()) {
                if (this.pendingType != -1 && this.pendingIndex != -1) {
                    checkPermissionAndSet(this.pendingType, this.pendingIndex);
                }
            } else {
                this.pendingType = -1;
                this.pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            final int id = view.getId();
            // Play hands the shown playlist to the service on every press, so this button switches
            // the service to this list even if it was playing another one. The index is the
            // playlist's current index, or 0 without a playlist.
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.currentPlaylist);
                    // startPosition 0 makes the service start the chosen track from its beginning.
                    this.audioService.startPosition = 0;

                    Intent intent = new Intent(this.audioService.getPlayAction(),
                            null, this, this.audioService.getClass());
                    final int index =
                            this.currentPlaylist != null ? this.currentPlaylist.getCurrentIndex() : 0;
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    final Intent intent =
                            new Intent(this.audioService.getPauseAction(),
                                    null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    final Intent intent =
                            new Intent(this.audioService.getStopAction(),
                                    null, this, this.audioService.getClass());
                    startService(intent);
                }
            } else if (id == R.id.prev) {
                // When the service plays this list the service moves to the previous track.
                // Otherwise only the shown list's cursor moves and the rows are redrawn; no
                // playback starts.
                if (isPlayingPlaylist()) {
                    final Intent intent =
                            new Intent(this.audioService.getPrevAction(),
                                    null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Toast toast =
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.next) {
                // Same split as prev: a service action when the service plays this list, otherwise
                // a MANUAL advance of the local cursor only.
                if (isPlayingPlaylist()) {
                    final Intent intent =
                            new Intent(this.audioService.getNextAction(),
                                    null, this, this.audioService.getClass());
                    startService(intent);
                } else if (this.currentPlaylist != null) {
                    this.currentPlaylist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    final Toast toast =
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode that is not SEQUENTIAL
                // is treated as on.
                final Playlist.ShuffleMode mode = getShuffleModeSetting();
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SHUFFLE;
                    final String message =
                            getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(newMode, message);
                } else {
                    final Playlist.ShuffleMode newMode = Playlist.ShuffleMode.SEQUENTIAL;
                    final String message =
                            getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(newMode, message);
                }
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming the new mode each time.
                final Playlist.RepeatMode mode = getRepeatModeSetting();
                switch (mode) {
                    case OFF: {
                        final Playlist.RepeatMode newMode = Playlist.RepeatMode.ONE_TRACK;
                        final String message =
                                getString(R.string.repeating_current_song);
                        setRepeatMode(newMode, message);
                        break;
                    }

                    case ONE_TRACK: {
                        final Playlist.RepeatMode newMode =
                                Playlist.RepeatMode.ALL_TRACKS;
                        final String message =
                                getString(R.string.repeating_all_songs);
                        setRepeatMode(newMode, message);
                        break;
                    }

                    case ALL_TRACKS: {
                        final Playlist.RepeatMode newMode =
                                Playlist.RepeatMode.OFF;
                        final String message =
                                getString(R.string.repeat_is_off);
                        setRepeatMode(newMode, message);
                        break;
                    }

                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry stores the row index as its item id and the action as its group id (6 info, 1
        // ringtone, 2 notification, 3 alarm, 4 share); onContextItemSelected reads both back.
        // Invalid indices give no menu entries at all.
        if (this.currentPlaylist != null && this.currentPlaylist.isValidIndex(index)) {
            final AudioItem item = this.currentPlaylist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                // Track info is only offered when the row has an item, since the dialog needs that
                // item.
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.ringtoneEnabled && isPhoneCapable()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean handled = true;
        // The menu item id carries the playlist index of the row and the group id selects the
        // action, as set up in onCreateItemContextMenu. An id of -1 and any group not listed below go
        // to the superclass.
        final int index = item.getItemId();
        if (index != -1) {
            final int groupId = item.getGroupId();
            switch (groupId) {
                case 6: {
                    // Track info
                    if (this.currentPlaylist != null) {
                        // The item is stored before showDialog(3) because onPrepareDialog for the
                        // progress dialog reads trackInfoItem to start the matching fetch.
                        final AudioItem current = this.currentPlaylist.getItem(index);
                        if (current != null && current.type.isLiveStream()) {
                            this.trackInfoItem = current;
                            showDialog(3);
                        } else if (current != null) {
                            this.trackInfoItem = current;
                            showDialog(3);
                        }
                    }
                    break;
                }

                case 1: {
                    // Set as ringtone
                    if (this.ringtoneEnabled) {
                        // Writing system settings is checked first. Without it the user is sent to
                        // the settings screen, and onActivityResult later resumes with
                        // checkPermissionAndSet using the stored pending pair.
                        if (canWriteSettings()) {
                            checkPermissionAndSet(1, index);
                        } else {
                            requestWriteSettingsPermission(1, index);
                        }
                    }
                    break;
                }

                case 2: {
                    // Set as notification sound
                    if (this.notificationEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(2, index);
                        } else {
                            requestWriteSettingsPermission(2, index);
                        }
                    }
                    break;
                }

                case 3: {
                    // Set as alarm sound
                    if (this.alarmEnabled) {
                        if (canWriteSettings()) {
                            checkPermissionAndSet(3, index);
                        } else {
                            requestWriteSettingsPermission(3, index);
                        }
                    }
                    break;
                }

                case 4: {
                    // Share
                    if (this.shareEnabled) {
                        // With a missing item or playlist a toast appears and the break skips
                        // sharing; handled stays true, so the superclass does not see the
                        // selection.
                        String listeningTo = "";

                        if (this.currentPlaylist != null) {
                            final AudioItem selected = this.currentPlaylist.getItem(index);
                            if (selected != null) {
                                listeningTo = formatListeningTo(selected);

                                // An empty formatted text falls back to a share line naming the
                                // app.
                                if (listeningTo.length() == 0) {
                                    listeningTo =
                                            getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                                }
                            } else {
                                final Toast toast =
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG);
                                toast.show();
                                break;
                            }
                        } else {
                            final Toast toast =
                                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG);
                            toast.show();
                            break;
                        }

                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        startActivity(shareIntent);
                    }
                    break;
                }

                case 11: {
                    // Download and play
                    if (this.currentPlaylist != null) {
                        // Only cacheable items that are not live streams can be downloaded. A
                        // bound cache service is called directly; otherwise a DOWNLOAD intent
                        // starts the service. Both paths ask for playback after download, since
                        // the third download argument matches the AUTOPLAY extra here.
                        final AudioItem item1 = this.currentPlaylist.getItem(index);
                        if (item1 != null &&
                                item1.isCacheable() &&
                                !item1.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                cacheService.download(item1.uri, false, true);
                            } else {
                                final Context context = getApplicationContext();
                                final Intent intent =
                                        new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                                null, context, AudioCacheService.class);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            handled = true;
                        }
                    }
                    break;
                }

                case 12: {
                    // Download only
                    if (this.currentPlaylist != null) {
                        // Same as download-and-play, but with autoplay off on both the direct call
                        // and the intent path.
                        final AudioItem item1 = this.currentPlaylist.getItem(index);
                        if (item1 != null &&
                                item1.isCacheable() &&
                                !item1.type.isLiveStream()) {
                            if (this.cacheService != null) {
                                cacheService.download(item1.uri, false, false);
                                handled = true;
                            } else {
                                final Context context = getApplicationContext();
                                final Intent intent =
                                        new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                                null, context, AudioCacheService.class);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                                startService(intent);
                                handled = true;
                            }
                        }
                    }
                    break;
                }

                case 13: {
                    // Cancel download
                    if (this.currentPlaylist != null && this.cacheService != null) {
                        // Cancelling needs a bound cache service; there is no intent fallback, so
                        // without one the selection goes to the superclass.
                        final AudioItem tappedItem = this.currentPlaylist.getItem(index);
                        if (tappedItem != null) {
                            cacheService.cancelDownload(tappedItem.uri);
                            handled = true;
                        }
                    }
                    break;
                }

                case 19: {
                    // Delete cached file
                    if (this.currentPlaylist != null) {
                        // Deletes the cached copy through the bound service, or through a DELETE
                        // intent when none is bound.
                        final AudioItem tappedItem = this.currentPlaylist.getItem(index);
                        if (tappedItem != null) {
                            if (this.cacheService != null) {
                                cacheService.deleteCachedFile(tappedItem.uri);
                                handled = true;
                            } else {
                                final Context context = getApplicationContext();
                                final Intent intent =
                                        new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE",
                                                null, context, AudioCacheService.class);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", tappedItem.uri);
                                startService(intent);
                                handled = true;
                            }
                        }
                    }
                    break;
                }

                case 14:
                case 15: {
                    // Play
                    playTrack(index);

                    // Groups 14 and 15 both play the row; playTrack also moves the shown list's
                    // cursor.
                    getEventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;
                }

                case 16: {
                    // Pause
                    if (this.audioService != null && this.currentPlaylist != null) {
                        // Pause and stop act only on the row that is the service's current track
                        // of this same playlist; any other row falls through to the superclass.
                        // Autoplay is switched off first so the service does not move on by
                        // itself.
                        if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            final Intent intent = new Intent(
                                    this.audioService.getPauseAction(), null, this,
                                    this.audioService.getClass());
                            startService(intent);
                            handled = true;
                        }
                    }
                    break;
                }

                case 17: {
                    // Stop
                    if (this.audioService != null && this.currentPlaylist != null) {
                        if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            final Intent intent = new Intent(
                                    this.audioService.getStopAction(), null, this,
                                    this.audioService.getClass());
                            startService(intent);
                            handled = true;
                        }
                    }
                    break;
                }

                case 18: {
                    // Rewind to the start
                    if (this.audioService != null && this.currentPlaylist != null) {
                        // For the row being played, the service seeks to 0 and the cache service's
                        // stored progress for that uri is reset. For any other row only the stored
                        // progress is reset, which needs a bound cache service. Rows are redrawn
                        // only when something changed.
                        boolean makeResult = false;
                        if (this.currentPlaylist.isSameAs(this.audioService.getPlaylist()) && this.currentPlaylist.isCurrentIndex(index)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);

                            this.audioService.seekTo(0);

                            if (this.cacheService != null) {
                                cacheService.setProgress(this.currentPlaylist.getUri(index), 0);
                            }

                            makeResult = true;
                        } else if (this.cacheService != null) {
                            cacheService.setProgress(this.currentPlaylist.getUri(index), 0);
                            makeResult = true;
                        }

                        if (makeResult) {
                            final RecyclerView.Adapter adapter =
                                    this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                            handled = true;
                        }
                    }
                    break;
                }

                default: {
                    handled = false;
                    break;
                }
            }
        } else {
            handled = false;
        }

        if (!handled) {
            // Selections this screen did not handle, including item id -1 and unknown groups, go
            // to the superclass.
            return super.onContextItemSelected(item);
        } else {
            return true;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio331034_activity_title);

        // Add the music controls.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub. With NO_ID as the inflated id the
        // inflated view keeps whatever id its layout gives it; a null result hides the stub.
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View controls = stub.inflate();
            if (controls == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons may already be cached, so they are looked up only when missing, and onClick
        // handles all six.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton prev = (ImageButton) findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        final ImageButton next = (ImageButton) findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        final ImageButton shuffle =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }
        final ImageButton repeat =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The list is assumed to exist in the layout; fixed size lets RecyclerView skip
        // re-measuring itself when the adapter's contents change.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(this.layoutManager);

        if (this.defaultColor == -1) {
            this.defaultColor = AppInfo.getAppId(this);
        }

        // The local flag is true when the info dialog was showing or a fetch was running; it only
        // chooses the load age below.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            this.showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = this.showingTrackInfo;

            this.lastBadHtml = savedInstanceState.getString("LastBad7Html");

            this.trackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (this.trackInfoItem != null) {
                showingTrackInfo = true;
            }
            this.trackInfoTitle =
                    savedInstanceState.getString("TrackInfoTitle");
            this.trackInfoAlbum =
                    savedInstanceState.getString("TrackInfoAlbum");
            this.trackInfoArtist =
                    savedInstanceState.getString("TrackInfoArtist");
            this.trackInfoYear =
                    savedInstanceState.getString("TrackInfoYear");
            this.trackInfoShoutcast =
                    savedInstanceState.getString("TrackInfoShoutcast");
            this.trackInfoDescription =
                    savedInstanceState.getString("TrackInfoDescription");
            this.trackInfoScrollY =
                    savedInstanceState.getInt("TrackInfoScrollY", 0);

            // The saved title is put back on the label at once, before the service reconnects.
            this.statusText = savedInstanceState.getString("StatusText");
            if (this.statusText != null) {
                setTrackTitle(this.statusText);
            }

            this.progressWhenReady =
                    savedInstanceState.getBoolean("StartProgressWhenActionReady");

            this.needRefreshAction =
                    savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable =
                    savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh launch runs the start-up sync; a recreated screen keeps whatever playback
        // the service already has.
        this.needsSync = savedInstanceState == null;

        // Three paths. When the manager is idle and the arrays are expandable, the json file is
        // loaded. When it is idle and they are not, the playlist is built in place and shown. When
        // the manager is already busy, no new request is made; the flags are restored or
        // recomputed and the screen waits for its broadcast.
        if (!Audio331034_PlaylistManager
                .isLoadingOrExpanding(this)) {
            this.playlistExpandable =
                    Playlist.isExpandable(this, R.array.Audio331034_track_types,
                            R.array.Audio331034_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                // Normally a cached file up to one day old (86,400,000 ms) is accepted; after
                // recreation with track info up the age is 0.
                final long elapsed = !showingTrackInfo ? (1000L * 60L * 60L * 24L) : 0L;
                loadPlaylist(elapsed);
            } else {
                final Playlist.PlaylistExpander builder =
                        new Playlist.PlaylistExpander(this);
                // This path must stay equal to the one in expandPlaylist, so both ways of building
                // the playlist use the same path.
                builder.path = "Audio331034/playlist_810944_633959_331034";
                // withResources gives a builder carrying the four track arrays; modes and class
                // name are set on it before building.
                final Playlist.PlaylistExpander sourced = builder.withResources(this,
                        R.array.Audio331034_track_files,
                        R.array.Audio331034_track_titles,
                        R.array.Audio331034_track_descriptions,
                        R.array.Audio331034_track_types);
                sourced.expandMode = Playlist.ExpandMode.AUTOMATIC;
                sourced.shuffleMode = getShuffleModeSetting();
                sourced.repeatMode = getRepeatModeSetting();
                sourced.className = getClass().getName();
                this.currentPlaylist = sourced.build();

                refreshList();
            }
        } else {
            // After a restore the flags already came from the bundle; only a fresh launch
            // recomputes them here.
            if (savedInstanceState == null) {
                this.playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio331034_track_types,
                                R.array.Audio331034_track_files);
                this.needRefreshAction = this.playlistExpandable;
            }
            if (Audio331034_PlaylistManager.isExpanding(this)) {
                // An expansion still running from before recreation gets its busy indicator back.
                startRefreshing();
            }
        }

        // Use the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final LinearLayout layout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        // The content ad is loaded into the layout slot; onDelayedAdLoad repeats this.
        AdManager.loadContentAd(this, layout);

        final WindowManager windowManager =
                (WindowManager) getSystemService(WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            this.displayRotation = display.getRotation();
        }

        // Theme colors are applied now; onToolbarSwatchReady can replace them later.
        applyColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        final Dialog result;
        switch (id) {
            case 2: {
                // Track info
                final LayoutInflater li = LayoutInflater.from(this);
                // The view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                this.trackInfoView =
                        li.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this).setCancelable(true)
                        .setView(this.trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag, so a later save does not
                                // record a dialog that is gone.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            }

            case 3: {
                // Waiting for track info
                final ProgressDialog dialog = new ProgressDialog(this);
                // Dialog 3 is an indeterminate spinner shown while track info is fetched.
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling stops the fetch and removes the dialog, so the next
                        // showDialog(3) builds it anew and runs onPrepareDialog again. Without a
                        // running task the dialog is only dismissed.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                result = dialog;
                break;
            }

            default: {
                result = super.onCreateDialog(id);
                break;
            }
        }
        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share is placed in the toolbar when shareInMenu is set; otherwise the item is removed
        // from the menu.
        if (this.shareInMenu) {
            final MenuItem shareItem = menu.findItem(R.id.share);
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
        // The refresh item is kept only when a refresh action is needed, and a startRefreshing
        // that came before the menu existed takes effect now.
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                startRefreshing();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu.
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout contentAdLayout =
                (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // A fetch still running would post results to a destroyed screen, so it is cancelled and
        // its references cleared.
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }

        this.trackInfoItem = null;
        this.audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id;
        boolean handled = false;

        id = item.getItemId();
        switch (id) {
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt by the expansion.
                savePosition();

                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.share: {
                String listeningTo = "";

                // Is there a current track?
                if (this.audioService != null && this.audioService.hasTrack()) {
                    // The share text prefers the service's now-playing text, skipping empty text
                    // and the no_track placeholder, and adds the uri for remote items. Without a
                    // service track it describes the shown list's current item, and with neither
                    // it names the app.
                    final AudioService service = this.audioService;
                    final String title = service.getNowPlayingText();
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        listeningTo =
                                getString(R.string.listening_to, title);
                    }
                    final AudioItem item1 = service.getCurrentItem();
                    if (item1 != null && item1.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += item1.uri;
                    }
                } else if (this.currentPlaylist != null && this.currentPlaylist.getCurrentIndex() != -1) {
                    listeningTo = formatListeningTo(this.currentPlaylist.getCurrentItem());
                }

                if (listeningTo.length() == 0) {
                    listeningTo =
                            getString(R.string.listening_to, AppInfo.getAppName(this, this.defaultColor));
                }

                Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            // handled is not set for the shuffle items, so after the mode change the selection
            // also goes to the superclass and its result is returned.
            case R.id.shuffle_mode_off: {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.shuffle_mode_on: {
                final Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(mode, null);
                break;
            }

            case R.id.goto_current_track: {
                // This item only ever shows a no-current-track toast.
                final Toast toast = Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG);
                toast.show();
                handled = true;
                break;
            }

            case R.id.repeat_mode_off: {
                // Repeat items are handled only with a playlist; without one they go to the
                // superclass.
                if (this.currentPlaylist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.OFF;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_single: {
                if (this.currentPlaylist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }

            case R.id.repeat_mode_all: {
                if (this.currentPlaylist != null) {
                    final Playlist.RepeatMode mode = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(mode, null);
                    handled = true;
                } else {
                    handled = false;
                }
                break;
            }
            case R.id.stop: {
                // Stop counts as handled even when no service is bound.
                if (this.audioService != null) {
                    final Intent intent =
                            new Intent(this.audioService.getStopAction(),
                                    null, this, this.audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            }
            default: {
                handled = false;
                break;
            }
        }
        boolean result;
        // Unhandled items return the superclass's answer.
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                result = false;
            }
        } else {
            result = true;
        }
        return result;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The list position and current track are saved on every pause, since a stopped screen can
        // be destroyed without further callbacks.
        savePosition();

        this.retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // Each section has a heading, a divider line and a text. All three are shown when the
            // field is non-empty and hidden (GONE) otherwise, so empty sections take no space. The
            // title alone is always shown, with a placeholder when empty.
            if (this.showingTrackInfo && this.trackInfoView != null) {
                TextView title =
                        (TextView) this.trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    String titleText = this.trackInfoTitle;
                    if (titleText == null || titleText.length() == 0) {
                        titleText = getString(R.string.track_has_no_title);
                    }
                    title.setText(titleText);
                }

                View divider =
                        this.trackInfoView.findViewById(R.id.artist_heading);
                View line = this.trackInfoView.findViewById(R.id.artist_line);
                TextView text =
                        (TextView) this.trackInfoView.findViewById(R.id.artist_text);
                if (this.trackInfoArtist != null &&
                        this.trackInfoArtist.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoArtist);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                divider =
                        this.trackInfoView.findViewById(R.id.album_heading);
                line = this.trackInfoView.findViewById(R.id.album_line);
                text =
                        (TextView) this.trackInfoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null &&
                        this.trackInfoAlbum.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoAlbum);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                divider =
                        this.trackInfoView.findViewById(R.id.year_heading);
                line = this.trackInfoView.findViewById(R.id.year_line);
                text =
                        (TextView) this.trackInfoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null &&
                        this.trackInfoYear.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoYear);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                divider =
                        this.trackInfoView.findViewById(R.id.shoutcast_heading);
                line = this.trackInfoView.findViewById(R.id.shoutcast_line);
                text =
                        (TextView) this.trackInfoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null &&
                        this.trackInfoShoutcast.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoShoutcast);
                        text.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }

                divider =
                        this.trackInfoView.findViewById(R.id.description_heading);
                line = this.trackInfoView.findViewById(R.id.description_line);
                text =
                        (TextView) this.trackInfoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null &&
                        this.trackInfoDescription.length() > 0) {
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (line != null) {
                        line.setVisibility(View.VISIBLE);
                    }
                    if (text != null) {
                        text.setText(this.trackInfoDescription);
                        text.setVisibility(View.VISIBLE);
                        // Only the description section restores the scroll position, posted so it
                        // runs after the dialog has been laid out with the new text.
                        final ScrollView scrollView =
                                (ScrollView) this.trackInfoView.findViewById(R.id.scrollview);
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
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (line != null) {
                        line.setVisibility(View.GONE);
                    }
                    if (text != null) {
                        text.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // The progress dialog starts the fetch. A live stream whose uri differs from
            // lastBadHtml gets a metadata download; otherwise it shows title-only info right away.
            // Other items read their tags from a packaged asset or from the remote uri. Without an
            // item an error runnable is posted.
            final AudioItem item = this.trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLast(item.uri)) {
                        this.trackInfoItem = item;
                        final Downloader task = new Downloader(new PlaybackDownloadListener(this, item));
                        this.trackInfoTask = task;
                        task.execute(item.uri);
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    this.trackInfoItem = item;
                    final TrackInfoUpdateListener listener = new TrackInfoUpdateListener(this, item);
                    if (item.isAsset()) {
                        final AssetInfoTask assetInfoTask =
                                new AssetInfoTask(listener);
                        this.trackInfoTask = assetInfoTask;
                        try {
                            // Asset paths are relative to the playlist's folder when it has one:
                            // folder "audio" with uri "a.mp3" opens "audio/a.mp3".
                            String path = item.uri;
                            final String folder = (this.currentPlaylist != null) ? this.currentPlaylist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            // openFd throws IOException for a missing asset and for one stored
                            // compressed in the package. That path clears the fetch state and
                            // shows the item's own title and description.
                            final AssetFileDescriptor file = getAssets().openFd(path);
                            // The task reads from the asset descriptor opened above and reports
                            // through the listener.
                            assetInfoTask.execute(file);
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.trackInfoTask = null;
                            this.trackInfoItem = null;
                            if (this.handler != null) {
                                // Posted through the handler so the fallback dialog appears after
                                // this prepare step returns.
                                this.handler.post(new TrackInfoShowRunnable(this, item));
                            }
                        }
                    } else {
                        final RemoteInfoTask remoteInfoTask =
                                new RemoteInfoTask(listener);
                        this.trackInfoTask = remoteInfoTask;
                        remoteInfoTask.execute(item.uri);
                    }
                }
            } else if (this.handler != null) {
                this.handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu entry matching the stored shuffle mode; only SEQUENTIAL maps to off.
        MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final Playlist.ShuffleMode mode = getShuffleModeSetting();
                final int id;
                if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                    id = R.id.shuffle_mode_off;
                } else {
                    id = R.id.shuffle_mode_on;
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        item = menu.findItem(R.id.repeat_mode);
        if (item != null) {
            SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                int id;
                final Playlist.RepeatMode mode = getRepeatModeSetting();
                // Repeat mode picks its submenu entry; any mode other than ONE_TRACK or ALL_TRACKS
                // checks off.
                switch (mode) {
                    case ONE_TRACK: {
                        id = R.id.repeat_mode_single;
                        break;
                    }

                    case ALL_TRACKS: {
                        id = R.id.repeat_mode_all;
                        break;
                    }

                    case OFF:
                    default: {
                        id = R.id.repeat_mode_off;
                        break;
                    }
                }
                item = subMenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult
            (int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from checkPermissionAndSet and map to the three sound types. An empty
        // grantResults array, which arrives when the request was interrupted, counts as refused.
        // Any other code is passed to the superclass.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case 2: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(this.pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }
        // The pending pair is cleared for every request code, including ones passed to the
        // superclass.
        this.pendingType = -1;
        this.pendingIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists reload here: status EXPANDED runs the expansion again, and SAVED
        // loads the file with a one-day age. Other statuses do nothing.
        if (this.playlistExpandable) {
            AdManager.refresh();

            final PlaylistStatus status =
                    Audio331034_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(1000L * 60L * 60L * 24L);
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

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that this stop is part of a configuration change; onPause clears the mark.
        this.retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The keys written here must match the ones onCreate reads back.
        if (this.trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo",
                    this.trackInfoItem);
        }

        savedInstanceState.putString("LastBad7Html", this.lastBadHtml);

        savedInstanceState.putBoolean("ShowingTrackInfo", this.showingTrackInfo);

        // The scroll position is read from the live view only while the info dialog is showing;
        // otherwise the last stored value is saved.
        if (this.showingTrackInfo && this.trackInfoView != null) {
            final View scrollView =
                    this.trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", this.trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", this.trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", this.trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", this.trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", this.trackInfoDescription);

        savedInstanceState.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);

        savedInstanceState.putBoolean("NeedRefreshAction", this.needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", this.playlistExpandable);

        savedInstanceState.putString("StatusText", this.statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The player type preference is read again on each start.
        this.playerType = PodcastPreferences.getPlayerType(this);

        // The bind carries the START action and player type 0; BIND_AUTO_CREATE creates the
        // service when it is not running.
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START",
                    null, this, AudioService.class);
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
        }

        // STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED, POSITION_CHANGED, TRACK_CHANGED and ERROR from
        // the audio service drive the controls through AudioServiceReceiver.
        if (this.audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                registerReceiver(this.audioReceiver, filter);
            }
        }

        if (this.ringtoneReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                registerReceiver(this.ringtoneReceiver, filter);
            }
        }

        // Playlist manager results (loaded, not loaded, saved, expanded, error) arrive here.
        if (this.playlistReceiver == null) {
            IntentFilter filter =
                    new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, filter);
            }
        }

        // The seek bar reflects the current service state as soon as the screen is visible, even
        // before the bind completes.
        updateSeekBar();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // The shown playlist is written back to its file on every stop, unless the manager is
        // already saving or expanding.
        if (this.playlistExpandable) {
            if (!Audio331034_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylistFile();
            }
        }

        if (this.syncTask != null) {
            this.syncTask.cancel(true);
            this.syncTask = null;
        }

        // The connection is released only when it completed; bindPending is cleared with it so the
        // next onStart binds again.
        if (this.serviceBound) {
            unbindService(this.serviceConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }

        if (this.audioReceiver != null) {
            unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }

        if (this.ringtoneReceiver != null) {
            unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        // The cached label and seek bar are dropped so they are looked up again after restart;
        // setTrackTitle and updateSeekBar find them anew.
        this.titleView = null;
        this.seekBar = null;

        stopRefreshing();
    }

    @Override
    protected void onToolbarSwatchReady(int color, int color2) {
        // -1 means the swatch has no color, so the controls bar keeps its background; applyColors
        // also treats -1 as use the theme color.
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controls =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyColors(color2);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Checks in order: external storage mounted, a playlist, a valid index, not a live stream, and
     * for ringtones a phone-capable device. Each failure shows its own toast. On success
     * SetRingtoneService receives the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsSound(final int index, final int type) {
        final String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            if (this.currentPlaylist != null) {
                AudioItem item = null;
                if (this.currentPlaylist.isValidIndex(index)) {
                    item = this.currentPlaylist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        final String message = getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type));
                        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else if (!isPhoneCapable() && type == RingtoneManager.TYPE_RINGTONE) {
                        final String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                        final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                        toast.show();
                    } else {
                        final Intent ringtoneIntent =
                                new Intent(this, SetRingtoneService.class);
                        ringtoneIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                        ringtoneIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", this.currentPlaylist.folder);
                        ringtoneIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    }
                } else {
                    final String message = getString(R.string.error_could_not_get_selected_item);
                    final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                    toast.show();
                }
            } else {
                final String message = getString(R.string.error_no_playlist);
                final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
                toast.show();
            }
        } else {
            final String message = getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type));
            final Toast toast = Toast.makeText(this, message, Toast.LENGTH_LONG);
            toast.show();
        }
    }

    /**
     * The label is looked up only once and then reused; onStop does not clear this one.
     */
    private void setCurrentTime(String text) {
        if (this.timeCurrent == null) {
            this.timeCurrent = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrent != null) {
            this.timeCurrent.setText(text);
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The pause button replaces play only when the service is playing this screen's list; playing
     * another list shows play here.
     */
    private void updateControls(boolean isPlaying) {
        final boolean withPause = isPlaying && isPlayingPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (withPause) {
                this.playButton.setVisibility(View.GONE);
            } else {
                this.playButton.setVisibility(View.VISIBLE);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (withPause) {
                this.pauseButton.setVisibility(View.VISIBLE);
            } else {
                this.pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so the check passes.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return result;
    }

    /**
     * Builds "title (artist, album, year)" from whichever parts are non-empty, then adds the uri
     * for remote items; for example title "Song", artist "A", no album, year "1999" gives "Song
     * (A, 1999)". Without a title the uri alone is used, or an empty string. The result is always
     * wrapped in the listening_to format.
     */
    private String formatListeningTo(AudioItem item) {
        String itemText = "";
        if (item != null) {
            String text = item.title;
            if (text != null && text.length() > 0) {
                itemText = text;
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean haveArtist = (artist != null && artist.length() > 0);
                final boolean haveAlbum = (album != null && album.length() > 0);
                final boolean haveYear = (year != null && year.length() > 0);
                if (haveArtist || haveAlbum || haveYear) {
                    itemText += " (";
                    if (haveArtist) {
                        itemText += artist;
                        if (haveAlbum) {
                            itemText += ", " + album;
                        }
                        if (haveYear) {
                            itemText += ", " + year;
                        }
                    } else if (haveAlbum) {
                        itemText += album;
                        if (haveYear) {
                            itemText += ", " + year;
                        }
                    } else if (haveYear) {
                        itemText += year;
                    }
                    itemText += ")";
                }
                if (item.isRemote()) {
                    if (itemText.length() > 0) {
                        itemText += " ";
                    }
                    itemText += item.uri;
                }
            } else {
                text = item.uri;
                if (text != null && text.length() > 0) {
                    itemText = item.uri;
                }
            }
        }
        final String result = getString(R.string.listening_to, itemText);
        return result;
    }

    /**
     * The cursor of the shown list moves first, so the adapter marks the row even if playback
     * cannot start. The item comes from the adapter, so without an adapter nothing plays. With a
     * service the list is handed over and a PLAY intent carries the index.
     */
    private void playTrack(int index) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.setCurrentIndex(index);
        }

        final PlaylistAdapter adapter =
                (PlaylistAdapter) this.recyclerView.getAdapter();
        final AudioItem item;
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        } else {
            item = null;
        }
        if (item != null) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.currentPlaylist);
                this.audioService.startPosition = 0;
                this.audioService.setAutoPlay(false);

                final Intent intent = new Intent(
                        this.audioService.getPlayAction(),
                        null, this, this.audioService.getClass());
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
                startService(intent);

                // Clearing the cached label makes the next updateSeekBar re-read the now-playing
                // text.
                this.titleView = null;

                // When the service is not bound yet, binding with the play intent lets
                // onServiceConnected refresh the controls later; otherwise they refresh now.
                if (!this.serviceBound) {
                    this.bindPending = true;
                    bindService(intent, this.serviceConnection, BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    /**
     * First step of the set-as-sound flow on API 23 and later. After explaining, OK opens the
     * system write-settings screen for this package with request code 50, which onActivityResult
     * handles. Cancel or back clears the pending pair.
     */
    private void requestWriteSettingsPermission(final int type, final int index) {

        this.pendingType = type;
        this.pendingIndex = index;

        // Show a message explaining the request.
        final String message =
                getString(R.string.write_settings_permission_request);
        final DialogInterface.OnClickListener clickListener =
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent =
                                new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                        startActivityForResult(intent, 50);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener =
                new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };
        this.showConfirmDialog(message, clickListener, cancelListener);
    }

    private void refreshIndicators() {
        updateShuffleIndicator(getShuffleModeSetting());
        updateRepeatIndicator(getRepeatModeSetting());
    }

    /**
     * Creates the adapter on first use and afterwards only swaps its playlist, so the list keeps
     * its scroll state. The saved row is then restored from "listIndex", defaulting to 0.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }

        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.currentPlaylist,
                    R.layout.audio_list_row_audio331034));
        } else {
            final PlaylistAdapter adapter =
                    (PlaylistAdapter) this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.currentPlaylist);
            }
        }

        final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            final int index = prefs.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(index);
            }
        }

        // On a fresh launch with both playlist and service ready, track 0 starts when the service
        // is stopped, or when it is paused on a different playlist; a service paused on this list
        // keeps its place.
        if (this.needsSync &&
                this.currentPlaylist != null &&
                this.audioService != null) {
            final boolean same =
                    this.currentPlaylist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() ||
                    (this.audioService.isPaused() && !same)) {
                playTrack(0);
            }
            this.needsSync = false;
        }
    }

    /**
     * Used when the service reports Stopped.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * The playlist reaches the manager through its static setter; the intent carries only the SAVE
     * action and the file name.
     */
    private void savePlaylistFile() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.action.SAVE",
                null,
                this,
                Audio331034_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331034_playlist.json");
        Audio331034_PlaylistManager.setCurrentPlaylist(this.currentPlaylist);
        startService(intent);
    }

    /**
     * Stores the first fully visible row, with -1 (none fully visible) saved as 0, plus the
     * playlist's playback state and current track. commit writes synchronously, so the values are
     * on disk before the screen can be killed.
     */
    private void savePosition() {
        if (this.layoutManager != null) {
            int index = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }

            final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                final SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (this.currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());

                        index = this.currentPlaylist.getCurrentIndex();
                        editor.putInt("currentTrack", index);
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * The mode goes to the service, the shown list and the indicator, and is stored under
     * REPEAT_MODE. A toast appears only for a non-empty message; menu selections pass null.
     */
    private void setRepeatMode(
            final Playlist.RepeatMode mode,
            final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.currentPlaylist != null) {
            this.currentPlaylist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        final SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffling the shown list reorders it at once. The service's list gets the mode too but is
     * only reshuffled when it is not reported as having the same order as the shown list, or when
     * there is no shown list. The mode is stored under PLAYLIST_MODE.
     */
    private void setShuffleMode(
            final Playlist.ShuffleMode mode,
            final String message) {
        if (this.currentPlaylist != null) {
            this.currentPlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.currentPlaylist.shuffle();
            }
        }
        final Playlist playlist;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        } else {
            playlist = null;
        }
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                if (this.currentPlaylist == null ||
                        !playlist.hasSameOrder(this.currentPlaylist)) {
                    playlist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setTotalTime(String text) {
        if (this.timeTotal == null) {
            this.timeTotal = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotal != null) {
            this.timeTotal.setText(text);
        }
    }

    /**
     * The text is recorded in statusText even when no label is found, so it can still be saved and
     * restored.
     */
    private void setTrackTitle(String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView) findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }

    /**
     * The same click listener serves OK and Cancel; callers tell them apart by `which`.
     */
    private void showConfirmDialog(
            final String message,
            final DialogInterface.OnClickListener clickListener,
            final DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * One Toast is reused and its text replaced, so a quick series of mode changes shows the
     * latest message instead of queuing one per change.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast =
                        Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }

    /**
     * The fetch state is cleared at once so a new lookup can start. The dialog work is posted
     * through the handler: the progress dialog is removed, the fields filled, the scroll reset and
     * the info dialog shown.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.trackInfoItem = null;

        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    // removeDialog, not dismiss, so the next info request recreates the progress
                    // dialog and prepares it again.
                    removeDialog(3);

                    applyTrackInfo(item, metadata);

                    // Reset the saved scroll position.
                    trackInfoScrollY = 0;

                    // Show the track info dialog.
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLast(item.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (PlaybackDownloadListener, TrackInfoUpdateListener,
     * TrackInfoShowRunnable) take on this screen: handleTrackMetadata hands a stream's status to
     * showTrackInfo, resetTrackInfo forgets the finished lookup, scrollTrackInfoToTop opens the
     * info at its top.
     */
    static void handleTrackMetadata(Audio331034 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    static void resetTrackInfo(Audio331034 activity) {
        // Both are cleared together so a following lookup starts from a clean state.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    static void scrollTrackInfoToTop(Audio331034 activity) {
        activity.trackInfoScrollY = 0;
    }

    private void startBlink() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }

    /**
     * Expanding the refresh item's action view shows the busy indicator. Without the item yet, the
     * flag defers this until onCreateOptionsMenu.
     */
    private void startRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            this.progressWhenReady = false;
        } else {
            this.progressWhenReady = true;
        }
    }

    /**
     * Does nothing until the time label has been looked up, and always leaves the label visible so
     * a pause does not leave it hidden.
     */
    private void stopBlink() {
        if (this.blinker != null && this.timeCurrent != null) {
            this.blinker.stop();
            this.timeCurrent.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The flag is cleared even without a menu item, so a deferred start is cancelled too.
     */
    private void stopRefreshing() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * OFF shows the plain icon in the inactive color, ONE_TRACK the repeat-one icon in the active
     * color, and ALL_TRACKS the plain icon ending in the active color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView ibutton = (ImageView) findViewById(R.id.indicator_repeat);
        if (ibutton != null) {
            int color;
            switch (mode) {
                case OFF: {
                    ibutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                }

                case ONE_TRACK: {
                    ibutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeColor;
                    break;
                }

                case ALL_TRACKS: {
                    ibutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibutton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeColor;
                    break;
                }

                default: {
                    ibutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    ibutton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            ibutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The bar is looked up again on each call and enabled only when the service plays this list.
     * Max is set to the duration and a position of -1 becomes 0, and the once-a-second updater
     * starts if the service is playing. The title is read from the service only when the label has
     * not been looked up yet.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && isPlayingPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        setTrackTitle(this.audioService.getNowPlayingText());
                    }

                    int position = this.audioService.getPosition();
                    final String time;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        time = TimeFormatter.format(position);
                    } else {
                        position = 0;
                        this.seekBar.setProgress(position);
                        time = "0:00";
                    }
                    setCurrentTime(time);

                    // A duration of -1 shows 0:00 as the total time.
                    position = this.audioService.getDuration();
                    final String timeTotal;
                    if (position != -1) {
                        timeTotal = TimeFormatter.format(position);
                    } else {
                        timeTotal = "0:00";
                    }
                    setTotalTime(timeTotal);

                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.seekUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }

                // Only drags by the user seek, and only while the service still plays this list;
                // the label follows the drag either way.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            if (audioService != null) {
                                if (isPlayingPlaylist()) {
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

                updateControls(this.audioService.isPlaying());
            } else {
                this.seekBar.setEnabled(false);
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
        // SHUFFLE keeps the current icon and tints it active; SEQUENTIAL and anything else restore
        // the shuffle icon in the inactive color.
        final ImageButton ibutton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (ibutton != null) {
            int color;
            switch (mode) {
                case SHUFFLE: {
                    color = this.activeColor;
                    break;
                }

                case SEQUENTIAL:
                default: {
                    ibutton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                }
            }
            ibutton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Ignore broadcasts about a playlist other than the one shown here.
            if (!isPlayingPlaylist()) {
                // Broadcasts are ignored unless the service plays this list, so another playlist's
                // events never touch these controls.
                return;
            }

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName =
                        intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                // The state travels as an enum name; a name that is not a PlaybackState constant
                // makes valueOf throw.
                final AudioService.PlaybackState state =
                        AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Stopped:
                        // Reset the seek bar.
                        resetSeekBar();
                        // Stopped resets the seek bar and shows play. The title is blanked unless
                        // it already shows the no_track text.
                        updateControls(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Preparing: {
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing already shows the pause button and zeroes the time while the
                        // service loads the track.
                        updateControls(true);
                        stopBlink();
                        final String time;
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        time = "0:00";
                        setCurrentTime(time);
                        break;
                    }
                    case Playing: {
                        // Playing runs updateSeekBar, which sets the new duration and restarts the
                        // once-a-second updater.
                        updateSeekBar();
                        updateControls(true);
                        stopBlink();
                        break;
                    }
                    case Paused: {
                        updateControls(false);
                        // Paused blinks the time label until playback resumes or stops.
                        startBlink();
                        break;
                    }
                    default:
                        break;
                }

                // Rows are redrawn on every state change so the playing row's marker follows the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                // Update the seek bar.
                if (seekBar != null) {
                    // A missing SEEK_POSITION extra reads as 0.
                    final int seekPosition =
                            intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    final String time = TimeFormatter.format(seekPosition);
                    setCurrentTime(time);
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Update the title.
                String text =
                        intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text while the service is stopped blanks
                // the title instead, unless the title currently shows no_track, in which case the
                // new text is used.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            text = "";
                        }
                    }
                }
                setTrackTitle(text);
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                // A missing message leaves the title as it is.
                String message =
                        intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                if (message != null) {
                    // Show the error message on the track name view.
                    setTrackTitle(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // sync is decided before currentPlaylist is replaced, so it compares the service's
            // list with the list shown until now; a service with no list also counts.
            final String action = intent.getAction();
            boolean sync = false;
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                sync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(currentPlaylist));
                final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                final Playlist playlist =
                        Audio331034_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    // The manager's playlist becomes the shown one, with the stored modes applied
                    // on top of whatever it carried.
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);

                    refreshList();
                    refreshIndicators();

                    // A freshly loaded list is written back through the manager at once.
                    savePlaylistFile();

                    if (sync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    // Blinking resumes when the service is paused on the newly loaded list.
                    if (audioService != null &&
                            isPlayingPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlink();
                    }
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no usable saved file exists, the arrays are expanded instead.
                expandPlaylist();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as PLAYLIST_LOADED without saving the file, since expandPlaylist
                // already asked for a save, and the busy indicator is stopped whether or not a
                // playlist arrived.
                sync = audioService != null &&
                        (audioService.getPlaylist() == null ||
                        audioService.getPlaylist().isSameAs(currentPlaylist));
                final Playlist.RepeatMode repeatMode = getRepeatModeSetting();
                final Playlist.ShuffleMode shuffleMode = getShuffleModeSetting();
                final Playlist playlist =
                        Audio331034_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    currentPlaylist = playlist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.shuffleMode = shuffleMode;

                    syncPlaylist(currentPlaylist);

                    refreshList();
                    refreshIndicators();

                    if (sync) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshing();
            } else if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331034.PlaylistManager.broadcast.ERROR".equals(action)) {
                // Only an ERROR carrying status ERROR_EXPANDING stops the busy indicator; other
                // errors and PLAYLIST_SAVED change nothing.
                String status =
                        intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                if (status != null) {
                    if (PlaylistStatus.valueOf(status) == PlaylistStatus.ERROR_EXPANDING) {
                        stopRefreshing();
                    }
                }
            }
        }
    }

    /**
     * Gives the newly filled playlist to the service. If the service already plays the same
     * playlist in a different object, the current track carries over: the service list's index is
     * kept when its item matches the service's current item, otherwise the item is looked up in
     * the new list by value, then by uri. If the service plays an unrelated playlist it is left
     * alone. A service with no list is simply given the new one.
     */
    private void syncPlaylist(Playlist filledPlaylist) {
        if (this.audioService != null && filledPlaylist != null) {
            final Playlist appPlaylist =
                    this.audioService.getPlaylist();
            if (appPlaylist != null) {
                Playlist.prepare();

                if (!appPlaylist.isEqualTo((Object) this.currentPlaylist)) {
                    if (appPlaylist.isSameAs(filledPlaylist)) {
                        int index = appPlaylist.getCurrentIndex();
                        // Index -1, or an index whose item is not the service's current item,
                        // makes the current item be searched for in the new list.
                        if (index == -1 ||
                                !AudioItem.areSame(appPlaylist.getItem(index), audioService.getCurrentItem())) {
                            final AudioItem item = this.audioService.getCurrentItem();
                            if (item != null) {
                                index = filledPlaylist.indexOf(item);
                                if (index == -1) {
                                    index = filledPlaylist.indexOfUri(item.uri);
                                }
                            } else {
                                index = -1;
                            }
                        }
                        // An item not found leaves the new list's own current index unchanged.
                        if (filledPlaylist.isValidIndex(index)) {
                            filledPlaylist.setCurrentIndex(index);
                        }
                    } else {
                        return;
                    }
                }

                // The playback state is copied so the new list's rows show the service's real
                // state.
                filledPlaylist.playbackState = this.audioService.getState();
            }
            this.audioService.setPlaylist(filledPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Background pass that brings the cache service's records in line with the shown playlist and
     * the service, returning a Boolean that says whether any record changed. The audio field must
     * be assigned before execute, because doInBackground reads it and each of the activity's
     * services through it.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio331034 audio;

        @Override
        protected final Object doInBackground(Object[] args) {
            boolean result = false;

            if (this.audio.currentPlaylist != null &&
                    this.audio.cacheService != null) {
                // autocache decides whether cached files may stay marked cached; autodownload lets
                // queued items start downloading.
                final boolean autocache = CacheSettings.isCacheEnabled();
                final boolean autodownload = CacheSettings.isAutoDownloadEnabled();

                if (this.audio.audioService != null) {
                    final boolean same =
                            this.audio.currentPlaylist.isSameAs(this.audio.audioService.getPlaylist());
                    AudioItem current;
                    if (same) {
                        // Only when the service plays this list is its current item used;
                        // otherwise the empty item matches no row.
                        current = this.audio.audioService.getCurrentItem();
                    } else {
                        current = AudioItem.empty();
                    }

                    final int count = this.audio.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        // Cancellation is checked once per row, so onStop's cancel stops the scan
                        // between rows.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.audio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean matches = item.isSameAs(current);

                            boolean known = this.audio.cacheService.isKnown(uri);

                            if (known) {
                                CacheItem cacheItem =
                                        this.audio.cacheService.getItem(uri);
                                // A record marked cached loses the mark when caching is off or the
                                // file no longer exists on disk.
                                if (cacheItem.cached) {
                                    if (!autocache ||
                                            !this.audio.isCachedFile(uri)) {
                                        this.audio.cacheService.setCached(uri, false);
                                        result = true;
                                    }
                                }

                                CacheItem.CacheState state = cacheItem.state;
                                // A queued cacheable, non-live item starts downloading without
                                // autoplay. A record left PLAYING or STREAMING for a row that is
                                // not the service's current track is reset to STOPPED.
                                if (autodownload &&
                                        state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.audio.cacheService.download(item.uri,
                                                false,
                                                false);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING ||
                                        state == CacheItem.CacheState.STREAMING) {
                                    if (!same || !matches) {
                                        this.audio.cacheService
                                                .setStatus(uri, CacheItem.CacheState.STOPPED);
                                        result = true;
                                    }
                                }
                            }

                            // The current track's record is set to STREAMING or PLAYING while the
                            // service plays it, and to PAUSED while paused.
                            if (same &&
                                    matches) {
                                if (this.audio.audioService.isPlaying()) {
                                    if (this.audio.audioService.isStreaming()) {
                                        this.audio.cacheService
                                                .setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        this.audio.cacheService
                                                .setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    result = true;
                                } else if (this.audio.audioService.isPaused()) {
                                    this.audio.cacheService
                                            .setStatus(uri, CacheItem.CacheState.PAUSED);
                                    result = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without an audio service only the cached marks are checked against the
                    // files.
                    final int count = this.audio.currentPlaylist.size();
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = this.audio.currentPlaylist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (this.audio.cacheService.isKnown(key)) {
                                CacheItem ci = this.audio.cacheService.getItem(key);
                                if (ci.cached) {
                                    if (!autocache ||
                                            !this.audio.isCachedFile(key)) {
                                        this.audio.cacheService.setCached(key,
                                                false);
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else {
                if (this.audio.currentPlaylist != null) {
                    AudioCacheService service =
                            this.audio.cacheService;
                }
            }

            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            final boolean modified = ((Boolean) result).booleanValue();
            // Rows are redrawn only when the pass changed something and was not cancelled.
            if (!isCancelled() && modified &&
                    this.audio.recyclerView != null) {
                RecyclerView.Adapter adapter =
                        this.audio.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
