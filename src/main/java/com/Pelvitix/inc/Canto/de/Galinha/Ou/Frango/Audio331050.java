/*
 * Shows a playlist of audio tracks, plays them through a bound AudioService and lets the user set
 * a track as ringtone, notification or alarm sound. onCreate either builds the playlist directly
 * from string-array resources or asks Audio331050_PlaylistManager to load or expand it; the result
 * comes back through PlaylistManagerReceiver, which installs the list, syncs it into AudioService
 * and rebinds the RecyclerView adapter. Button clicks and context-menu items send action intents
 * to AudioService, whose state broadcasts return through AudioServiceReceiver to drive the seek
 * bar, title, play/pause buttons and blinking time text. onStart binds the service and registers
 * the receivers, and onStop unbinds and unregisters them, so that wiring lasts only while the
 * screen is started. Setting a sound passes through write-settings and storage-permission prompts,
 * and the pending request is held in pendingPermissionType and pendingItemIndex until a result
 * arrives.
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
import android.content.res.Resources;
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
 * The activity is its own click handler for the player buttons and the adapter's item-click and
 * context-menu listener, which is why setupTrackList passes this three times when it builds the
 * PlaylistAdapter.
 */
public class Audio331050 extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {

    /**
     * Created in onCreate before any playlist is installed, because setupTrackList and playTrack
     * read its adapter and setupTrackList returns early when it is null.
     */
    protected RecyclerView recyclerView;
    /**
     * Its first fully visible row is saved as listIndex by savePlaybackPosition and scrolled back
     * to by setupTrackList.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Set only when the service connection arrives, which happens some time after bindService, so
     * every use checks it for null; onDestroy clears it, while onServiceDisconnected leaves it in
     * place.
     */
    private AudioService audioService;
    /**
     * Only cacheConnection assigns it; when it is null the cache actions in onContextItemSelected
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;
    /**
     * The three receivers are created and registered in onStart only when null and are
     * unregistered and nulled in onStop, so a second onStart never registers twice.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * onStop cancels and clears it so a pass still running cannot redraw the list after the screen
     * stops.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True from onServiceConnected until onServiceDisconnected or onStop; playTrack binds again
     * only while it is false.
     */
    private boolean serviceBound;
    private boolean cacheBound;
    /**
     * Marks that a bind has been requested, so onStart does not bind a second time while the first
     * connection is still on its way; onStop resets it together with serviceBound.
     */
    private boolean serviceStarted;

    /**
     * Kept only when refreshNeeded holds while the options menu is built; start and stop of the
     * refresh animation expand and collapse its action view.
     */
    private MenuItem refreshMenuItem;

    private SeekBar seekBar;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * Last text handed to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Records a refresh animation asked for before the options menu existed, so
     * onCreateOptionsMenu can start it once the refresh item is found.
     */
    private boolean progressPending;

    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Derived from the track-type and file arrays by Playlist.isExpandable; when true the playlist
     * goes through the manager service and is saved in onStop and reloaded in onRestart.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item.
     */
    private boolean refreshNeeded;
    private boolean initialRefresh;
    /**
     * Set by onRetainCustomNonConfigurationInstance and cleared in onPause.
     */
    private boolean configChanging;

    /**
     * These flags gate which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; shareVisible separately keeps the share action in the options
     * menu.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    private boolean shareVisible;

    /**
     * Cleared when the cache service disconnects.
     */
    private PlaylistLoadTask trackInfoLoader;

    /**
     * Inflated by onCreateDialog for dialog 2 and kept so onPrepareDialog and onSaveInstanceState
     * can reach its child views.
     */
    private View trackInfoView;
    /**
     * True while dialog 2 is meant to be visible; both its OK button and its cancel path reset it.
     */
    boolean showingTrackInfo;
    /**
     * Track whose info is being fetched for dialog 3; onPrepareDialog reads it, so it must be set
     * before showDialog(3).
     */
    AudioItem pendingTrackItem;
    /**
     * Running info task; cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingInfoTask;
    /**
     * Vertical scroll of the info dialog, saved from the live view and re-applied after the
     * description is laid out.
     */
    int trackInfoScrollY;
    /**
     * Marked volatile so a value written on one thread is seen by the UI thread that reads it in
     * isNewBadHtml.
     */
    volatile String lastBadHtml;

    /**
     * The info-dialog strings are filled by setTrackInfo, read by onPrepareDialog and carried
     * through the saved instance state under matching keys.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * 1 for ringtone, 2 for notification and 3 for alarm, or -1 when nothing is pending; the same
     * number is used as the permission request code.
     */
    private int pendingPermissionType;
    /**
     * Playlist position the pending sound request applies to, or -1.
     */
    private int pendingItemIndex;

    // Theme
    int themeId;
    /**
     * Background colour taken from onToolbarSwatchReady when it is not -1.
     */
    private int toolbarColor;
    /**
     * Tint for active controls; indicatorTint is the dimmed variant used for indicators that are
     * off. Both start at 0xDFFFFFFF until applyThemeColors runs.
     */
    private int accentColor;
    private int indicatorTint;

    // Player
    private Playlist playlist;
    /**
     * Read from PodcastPreferences on every onStart.
     */
    private PlayerType playerType;

    // Temporary toast
    private Toast toast;

    // Blink timer
    private boolean blinkOn;
    /**
     * An activity instance is created on the main thread, so this handler's posts run there, where
     * dialogs and views may be touched.
     */
    private final Handler uiHandler = new Handler();

    // Display rotation
    private int displayRotation;

    /**
     * Static, so every instance of this screen shares one helper for isParentReachable.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    private static boolean firstLaunch = true;

    /**
     * -1 means not yet known for the theme id, the pending permission, the pending index and the
     * display rotation; onCreate replaces themeId with AppInfo.getAppId when it is still -1.
     */
    public Audio331050() {
        themeId = -1;
        pendingPermissionType = -1;
        pendingItemIndex = -1;
        displayRotation = -1;

        playerType = PlayerType.STREAM;
        toast = null;
        accentColor = 0xDFFFFFFF;
        indicatorTint = 0xDFFFFFFF;

        ringtoneEnabled = true;
        notificationEnabled = true;
        alarmEnabled = true;
        shareEnabled = false;
        shareVisible = false;
        blinkOn = false;
    }

    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs on connection: it stores the service, refreshes the seek bar, reconciles the two
        // playlists and restores the mode icons from saved preferences.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder must be a ServiceBinder or the cast throws ClassCastException; the
            // service itself is read from its serviceReference.
            audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();

            serviceBound = true;
            // The seek bar waits for this moment because it reads duration and position from
            // audioService.
            updateSeekBar();

            // A paused service means the time text should blink, as AudioServiceReceiver also does
            // on a Paused broadcast.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkController != null) {
                    blinkController.start();
                }
            }

            // Three cases: a service with no tracks is given this list without auto-play; a
            // service already playing the same list is adopted so both sides share one object; a
            // service on any other list is left alone.
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // After this both the activity and the service hold the same Playlist
                    // instance, so index changes made on one side show on the other.
                    playlist = serviceList;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    PlaylistAdapter adapter =
                            (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }

                // initialRefresh is only true on a fresh creation. It is cleared after the first
                // auto-play check, so either this callback or setupTrackList starts track 0, never
                // both. A paused or playing track of this list is not restarted.
                if (initialRefresh) {
                    boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                        playTrack(0);
                    }
                    initialRefresh = false;
                }
            }

            // Icons follow the saved preferences rather than the service's modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is reset; audioService keeps pointing at the old service until
            // onDestroy.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            // Same binder pattern as the audio connection; the cast fails if the binder is not a
            // ServiceBinder.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();

            cacheBound = true;
            // Passes this screen's cache file name to the cache service as soon as it is
            // reachable.
            audioCacheService.queueSave("Audio331050_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            trackInfoLoader = null;
        }
    };

    /**
     * Builds the share text for one item. Example: title "Song", artist "A", no album, year "1999"
     * gives "Song (A, 1999)"; for a remote item a space and the URI follow. An item without a
     * title falls back to its URI alone, and a null item gives an empty argument to the
     * listening_to format.
     */
    private String buildNowPlayingText(AudioItem item) {
        String extraText = "";
        String name = null;
        String artist = null;
        String album = null;
        String year = null;

        if (item != null) {
            name = item.title;
            if (name != null && name.length() > 0) {
                artist = item.artist;
                album = item.album;
                year = item.year;

                boolean hasArtist = (artist != null && artist.length() > 0);
                boolean hasAlbum = (album != null && album.length() > 0);
                boolean hasYear = (year != null && year.length() > 0);

                // Whichever of artist, album and year are non-empty appear in that order,
                // comma-separated, inside one pair of brackets; with none of them no brackets are
                // added.
                if (hasArtist || hasAlbum || hasYear) {
                    name += " (";
                    if (hasArtist) {
                        name += artist;
                        if (hasAlbum) {
                            name += ", " + album;
                        }
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasAlbum) {
                        name += album;
                        if (hasYear) {
                            name += ", " + year;
                        }
                    } else if (hasYear) {
                        name += year;
                    }
                    name += ")";
                }

                if (item.isRemote()) {
                    if (name.length() > 0) {
                        name += " ";
                    }
                    name += item.uri;
                }

                extraText = name;
            } else {
                name = item.uri;
                if (name != null && name.length() > 0) {
                    extraText = item.uri;
                }
            }
        }

        // The composed text is the argument of the listening_to resource string, so even an empty
        // extraText yields that string's fixed wording.
        return getString(R.string.listening_to, extraText);
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so the method
        // reports true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        // A missing TelephonyManager counts as having telephony; only a phone type of
        // PHONE_TYPE_NONE, as on Wi-Fi-only devices, counts as none.
        TelephonyManager manager = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        boolean retVal = ((manager == null) || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
        return retVal;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        Resources resources = getResources();
        // Names of the classes this screen treats as its parents, read from a string-array
        // resource.
        String[] result = resources.getStringArray(R.array.activity_000_classes);
        return result;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the "material" key.
        boolean retVal = parentChecker.isReachable(this, "material");
        return retVal;
    }

    /**
     * Holds the shuffle and repeat modes under a fixed file name, apart from getPreferences, which
     * holds the list scroll position and player state for this activity.
     */
    private SharedPreferences getPrefs() {
        SharedPreferences prefs = getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", MODE_PRIVATE);
        return prefs;
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default. valueOf throws IllegalArgumentException for
     * a stored name that is not a ShuffleMode constant. The playlist, service and SEQUENTIAL
     * fallbacks are reached only when no preferences object is returned.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode mode = null;

        if (prefs != null) {
            String s = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
            mode = Playlist.ShuffleMode.valueOf(s);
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
     * Same scheme as loadShuffleMode for REPEAT_MODE with OFF as default; an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode mode = null;

        if (prefs != null) {
            String s = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            mode = Playlist.RepeatMode.valueOf(s);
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
     * True only when the service is connected and its playlist isSameAs this screen's list; the
     * seek bar, play buttons and broadcast handling all depend on it.
     */
    private boolean isPlayingPlaylist() {
        boolean playing = false;

        if (audioService != null && playlist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            playing = playlist.isSameAs(audioPlaylist);
        }

        return playing;
    }

    /**
     * An empty or null URI or a missing cache service gives false without touching the file
     * system; otherwise the cache service maps the URI to a path whose file must exist.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getPath(uri)).exists();
    }

    /**
     * Maps a RingtoneManager type to its label for error messages; any other type throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {
        int resId = 0;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(resId);
    }

    /**
     * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and for ringtones a telephony-capable device; each failure shows its own toast. When
     * all pass, SetRingtoneService receives the item, the playlist folder and the type.
     */
    private void setRingtoneOfType(int itemIndex, int ringtoneType) {
        String storageState = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(storageState)) {
            String msg = getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(itemIndex)) {
                item = playlist.getItem(itemIndex);
            }

            if (item != null) {
                if (item.type.isLiveStream()) {
                    String msg = getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType));
                    Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                } else {
                    if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Asks the manager service to read the saved JSON playlist, passing the maximum age in
     * milliseconds; the outcome returns as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter
     * makes PlaylistManagerReceiver call expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.action.LOAD", null,
                this, Audio331050_PlaylistManager.class);

        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331050_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(intent);
    }

    /**
     * Hands the manager a playlist built from the path, saved modes and class name through the
     * static setCurrentPlaylist before the service starts, then sends the resource-array ids from
     * which the tracks are expanded; the PLAYLIST_EXPANDED broadcast installs the result and stops
     * the refresh animation.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio331050_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio331050/playlist_810944_633959_331050";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        // Must run before startService so the manager finds this playlist when it handles the
        // intent.
        Audio331050_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331050_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331050_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331050_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331050_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331050_playlist.json");
        // Asks the manager to write the expanded list to the same file loadPlaylist reads.
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);
        startRefreshAnimation();
    }

    /**
     * The type (1 ringtone, 2 notification, 3 alarm) and index are stored first because the
     * rationale dialog and the permission request finish asynchronously. If the permission is
     * already granted the sound is set at once and the pending state cleared; otherwise the type
     * doubles as the request code that onRequestPermissionsResult switches on.
     */
    private void requestStoragePermissionAndSet(int type, int index) {
        pendingPermissionType = type;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String tag = getString(R.string.file_save_permission_request);
                // One listener serves both buttons: OK requests the permission, Cancel or any
                // other button drops the pending request.
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio331050.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                    }
                };

                showConfirmDialog(tag, listener, cancelListener);
            } else {
                // No rationale needed, so the system prompt is shown directly; the type is the
                // request code.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // Types outside 1–3 do nothing, yet the pending state is still cleared below.
            switch (type) {
                case 1:
                    setRingtoneOfType(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneOfType(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneOfType(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingPermissionType = -1;
            pendingItemIndex = -1;
        }
    }

    /**
     * Explains the need and, on OK, opens the system write-settings page with request code 50;
     * onActivityResult checks the outcome and moves on to the storage step with the stored type
     * and index.
     */
    private void requestWriteSettingsAndSet(int tag, int index) {
        pendingPermissionType = tag;
        pendingItemIndex = index;

        String tagString = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI must name this app's package, or the settings page opens
                        // for another app.
                        intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                        startActivityForResult(intent, 50);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingItemIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        };

        showConfirmDialog(tagString, listener, cancelListener);
    }

    /**
     * A null string is never new; any other string is new when it differs from lastBadHtml.
     */
    private boolean isNewBadHtml(String html) {
        return (html != null && !html.equals(lastBadHtml));
    }

    /**
     * One Toast is created and reused, so quick successive messages replace its text instead of
     * queueing separate toasts.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * With real metadata the title gets the stream's song title after a blank line, and the stream
     * block lists status, current and unique listeners, peak, maximum and bitrate on separate
     * lines. Artist, album and year are always emptied, so onPrepareDialog hides those sections.
     */
    private void setTrackInfo(AudioItem item, TrackMetadata metadata) {
        String shoutcastText;
        // Compared by reference against the shared empty instance returned by
        // TrackMetadata.empty().
        if (metadata != null && metadata != TrackMetadata.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            // Example: item title "Radio" and song title "Tune" give "Radio", two line separators,
            // then "Tune"; an empty song title leaves just "Radio".
            trackInfoTitle = metadata.getSongTitle().length() > 0
                    ? item.title + lineSeparator + lineSeparator + metadata.getSongTitle()
                    : item.title;
            shoutcastText = new StringBuilder()
                    .append(getString(metadata.status != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(metadata.peakListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(metadata.maxListeners))).append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(metadata.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Clears the pending lookup at once, then posts the dialog switch, so when called from
     * onPrepareDialog for dialog 3 the progress dialog is removed only after its preparation has
     * finished.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        pendingInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    setTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // Dialog 2 is filled by onPrepareDialog from the fields set just above, so
                    // setTrackInfo must run before showDialog.
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (Audio331050$17, $18) take on this screen:
     * resetTrackInfo forgets the finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    void resetTrackInfo() {
        pendingInfoTask = null;
        pendingTrackItem = null;
    }

    void scrollTrackInfoToTop() {
        trackInfoScrollY = 0;
    }

    /**
     * Called after playlist has already been replaced. If the service's list neither equals nor
     * isSameAs the new list, the service is left alone. Otherwise the service's current track is
     * kept: its index is reused when it still names the service's current item, else the item is
     * found in the new list by identity, then by URI. Example: the service plays x.mp3 at index 3
     * and the reloaded list holds it at 5, so index 5 is set.
     */
    private void syncServicePlaylist(Playlist newList) {
        if (audioService != null && newList != null) {
            Playlist currentList = audioService.getPlaylist();
            if (currentList != null) {
                // Playlist.prepare runs before the comparisons that follow.
                Playlist.prepare();
                if (!currentList.isEqualTo(playlist)) {
                    if (!currentList.isSameAs(newList)) {
                        return;
                    }
                    int currentIndex = currentList.getCurrentIndex();
                    if (currentIndex == -1
                            || !AudioItem.areSame(currentList.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem serviceTrack = audioService.getCurrentItem();
                        if (serviceTrack != null) {
                            currentIndex = newList.indexOf(serviceTrack);
                            if (currentIndex == -1) {
                                currentIndex = newList.indexOfUri(serviceTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }

                    if (newList.isValidIndex(currentIndex)) {
                        newList.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes over the service's playback state so the rows show the right
                // state.
                newList.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newList);
            audioService.startPosition = 0;
        }
    }

    /**
     * A tint of -1 means derive it from the toolbar theme's text colour; since -1 is also opaque
     * white, passing white takes that path. If the theme attribute does not resolve, accentColor
     * keeps its previous value. indicatorTint becomes the theme's inactive shade of the accent
     * when possible.
     */
    private void applyThemeColors(int tintColor) {
        if (tintColor == -1) {
            int resId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                tintColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, resId));
                accentColor = tintColor;
            }
        } else {
            accentColor = tintColor;
        }

        indicatorTint = accentColor;
        int toolbarTextAttr = R.attr.toolbar_theme;
        int resId = ThemeUtils.resolveResourceId(this, toolbarTextAttr);
        if (resId != 0) {
            indicatorTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, resId), accentColor);
        }

        // Play, pause, previous, next and the time and title texts get the accent; the shuffle and
        // repeat indicators get the dimmer tint until their mode icons recolour them.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }

        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(accentColor);
        }
    }

    /**
     * Builds the adapter the first time and afterwards only swaps its playlist, then restores the
     * saved scroll row. When called on a fresh creation with the service already connected, it
     * also decides the auto-play, sharing that duty with onServiceConnected through
     * initialRefresh.
     */
    private void setupTrackList() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio331050));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // listIndex is written by savePlaybackPosition into this activity-private preferences
        // file, default row 0.
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);

            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (initialRefresh && playlist != null && audioService != null) {
            boolean playingPlaylist = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist)) {
                playTrack(0);
            }
            initialRefresh = false;
        }
    }

    /**
     * The view is looked up once and cached; onStop does not reset it, unlike trackTitleView.
     */
    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Shows the pause button only while the service is playing this screen's list; in every other
     * case the play button is shown.
     */
    private void updatePlayButtons(boolean playing) {
        playing = (playing && isPlayingPlaylist());

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Moves this list's cursor even when no service is connected, then, with a service and an item
     * at that adapter row, hands the list over and starts the play action for the index. If the
     * service is not bound the same intent is used to bind it.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent intent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes the next updateSeekBar pull the now-playing
            // text from the service.
            trackTitleView = null;
            if (!serviceBound) {
                serviceStarted = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * statusText is stored before the view lookup so the title survives recreation even when the
     * view is not found.
     */
    private void setTrackTitle(String title) {
        statusText = title;

        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Without a menu item yet the request is remembered in progressPending for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        progressPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        progressPending = false;
    }

    /**
     * Mirrors the service position onto the seek bar and reposts itself every 1000 ms only while
     * the service is playing, so ticking stops by itself on pause or stop; a position of -1 shows
     * "0:00".
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        String timeString = TimeFormatter.format(position);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Each tick flips the current-time text between visible and invisible; the tick interval lives
     * inside BlinkTimer.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Looks the seek bar up afresh each call because onStop drops it. The bar is enabled only when
     * the service plays this screen's list; max and progress come from the service's duration and
     * position, and ticking starts only while playing. A -1 duration or position shows "0:00".
     */
    private void updateSeekBar() {
        int status = -1;
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isPlayingPlaylist()) {
                seekBar.setEnabled(true);
                boolean ready = audioService.hasTrack();
                if (ready) {
                    status = audioService.getDuration();
                    seekBar.setMax(status);
                    // A null title view means the title has not been shown since playTrack or
                    // onStop, so the service's now-playing text is fetched here.
                    if (trackTitleView == null) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    status = audioService.getPosition();
                    if (status != -1) {
                        seekBar.setProgress(status);
                        String timeString = TimeFormatter.format(status);
                        setCurrentTimeText(timeString);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    status = audioService.getDuration();
                    String timeString = status != -1 ? TimeFormatter.format(status) : "0:00";
                    setTotalTimeText(timeString);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while the service is still on this list; the time
                // text follows the drag either way.
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromTouch) {
                        if (fromTouch && audioService != null) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String timeString = TimeFormatter.format(progress);
                            setCurrentTimeText(timeString);
                        }
                    }
                };

                seekBar.setOnSeekBarChangeListener(listener);
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
            }
        }
    }

    /**
     * Shuffle on keeps the current drawable and gets the accent tint; SEQUENTIAL and anything else
     * reset the drawable and use the dimmer tint.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SHUFFLE:
                    button.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF uses the plain icon dimmed, ONE_TRACK the repeat-one icon in the accent, ALL_TRACKS the
     * plain icon in the accent, so icon shape and tint together tell the three modes apart.
     */
    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            switch (mode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(Audio331050.this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(indicatorTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Applies the mode to this list, shuffling it when turned on, and to the service's list, then
     * updates the icon and stores the mode. commit writes synchronously, so the next
     * loadShuffleMode already sees it; a null or empty status text shows no toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }

        if (serviceList != null) {
            serviceList.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean sameList = false;
                if (playlist != null) {
                    // The service list is shuffled only when hasSameOrder reports that it differs
                    // from this activity's list.
                    sameList = serviceList.hasSameOrder(playlist);
                }
                if (!sameList) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Publishes the current list through the static setCurrentPlaylist and asks the manager to
     * write it to the shared JSON file.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.action.SAVE", null,
                this, Audio331050_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331050_playlist.json");
        Audio331050_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * The service, this list, the icon and the stored REPEAT_MODE are all updated so the next
     * loadRepeatMode and the options menu agree with the choice.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIcon(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * The same click listener serves OK and Cancel and tells them apart by the button id; back or
     * touch outside goes to the cancel listener.
     */
    private void showConfirmDialog(String tag, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setMessage(tag)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331050_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Lower-cases the fixed class label, giving "audio_event".
     */
    private static String getEventName() {
        StringBuilder event = new StringBuilder();
        String className = "Audio";
        String normalizedName = className.toLowerCase();
        event.append(normalizedName).append("_event");
        return event.toString();
    }

    /**
     * Request code 50 is the write-settings page. If the permission is now granted and a request
     * is still pending, the storage step runs with the stored type and index; otherwise the
     * pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingItemIndex != -1) {
                    requestStoragePermissionAndSet(pendingPermissionType, pendingItemIndex);
                }
            } else {
                pendingPermissionType = -1;
                pendingItemIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play, pause and stop go to the service as intents and do nothing without a connected
     * service. Previous and next go to the service only while it plays this list; otherwise they
     * move this list's cursor and redraw the rows, or toast when there is no list.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int id = view.getId();

            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    // Play resumes at the list's current index, or 0 when there is no list.
                    int trackIndex = 0;
                    if (playlist != null) {
                        trackIndex = playlist.getCurrentIndex();
                    }
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    String event = Audio331050.getEventName();
                    String title = getActivityTitleForAnalytics();
                    return;
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                    return;
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                    return;
                }
            } else if (id == R.id.prev) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getPrevAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                    return;
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(intent);

                    return;
                } else if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    return;
                }
            } else if (id == R.id.indicator_shuffle) {
                // Toggles against the stored mode, not the list's field, so icon, menu and toggle
                // stay in step with the preferences.
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                Playlist.ShuffleMode currentMode = loadShuffleMode();
                if (currentMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                    String str = getString(R.string.audio_shuffle_is_on);
                    setShuffleMode(shuffleMode, str);
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                    String str = getString(R.string.audio_shuffle_is_off);
                    setShuffleMode(shuffleMode, str);
                }
                return;
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode;
                Playlist.RepeatMode currentMode = loadRepeatMode();
                // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
                // step.
                switch (currentMode) {
                    case OFF:
                        repeatMode = Playlist.RepeatMode.ONE_TRACK;
                        String repeatingStr = getString(R.string.repeating_current_song);
                        setRepeatMode(repeatMode, repeatingStr);
                        break;
                    case ONE_TRACK:
                        repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                        repeatingStr = getString(R.string.repeating_all_songs);
                        setRepeatMode(repeatMode, repeatingStr);
                        break;
                    case ALL_TRACKS:
                        repeatMode = Playlist.RepeatMode.OFF;
                        String repeatOffStr = getString(R.string.repeat_is_off);
                        setRepeatMode(repeatMode, repeatOffStr);
                        break;
                    default:
                        break;
                }
                return;
            }
        }
    }

    // PlaylistAdapter.ContextMenuListener implementation
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Each entry's item id carries the row position and its group id the action, which
        // onContextItemSelected decodes. The track-info entry (group 6) is added only for a
        // non-null item, and the ringtone entry only on telephony-capable devices.
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        int order = 0;
        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, position, order, R.string.audio_context_menu_ringtone);
        }
        if (notificationEnabled) {
            menu.add(2, position, order, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, order, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, order, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items created here carry the row position as their id; -1 marks an item that belongs to
        // the base class.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Groups 1–3 need the write-settings permission first; with it granted they go
            // straight to the storage-permission step, otherwise through the settings page.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(1, position);
                    } else {
                        requestWriteSettingsAndSet(1, position);
                    }
                }
                break;
            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(2, position);
                    } else {
                        requestWriteSettingsAndSet(2, position);
                    }
                }
                break;
            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        requestStoragePermissionAndSet(3, position);
                    } else {
                        requestWriteSettingsAndSet(3, position);
                    }
                }
                break;
            case 4:
                if (shareEnabled) {
                    Intent intent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);
                        if (audioItem != null) {
                            String shareText = buildNowPlayingText(audioItem);
                            // Falls back to the app name when the item text is empty.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                            }

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, shareText);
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
            case 6:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Stored before showDialog(3) because onPrepareDialog for that dialog
                        // reads this field to pick the lookup to run.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            // Groups 11 and 12 download a cacheable, non-live track, with the auto-play flag true
            // and false respectively; without a bound cache service the same request goes to
            // AudioCacheService as an intent.
            case 11:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        String trackUri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.download(trackUri, false, true);
                        } else {
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", trackUri);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                            startService(intent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            case 12:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        String trackUri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.download(trackUri, false, false);
                        } else {
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", trackUri);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; there is no intent fallback.
            case 13:
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String trackUri = audioItem.uri;
                        audioCacheService.cancelDownload(trackUri);
                    }
                }
                break;
            case 14:
            // Both groups start the track at the row through playTrack.
            case 15:
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    // Pause and stop apply only when the service plays this list and the row is
                    // its current index.
                    boolean trackCurrent = playlist.isSameAs(serviceList) && playlist.isCurrentIndex(position);
                    if (trackCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            case 17:
                if (audioService != null && playlist != null) {
                    Playlist serviceList = audioService.getPlaylist();
                    boolean trackCurrent = playlist.isSameAs(serviceList) && playlist.isCurrentIndex(position);
                    if (trackCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                this, audioService.getClass());
                        startService(intent);
                    }
                }
                break;
            // Restarting the current track seeks the service to 0 and resets its stored progress;
            // any other row only has its stored progress reset, which needs the cache service. The
            // rows are redrawn only when something changed.
            case 18:
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    Playlist serviceList = audioService.getPlaylist();
                    boolean trackCurrent = playlist.isSameAs(serviceList) && playlist.isCurrentIndex(position);
                    if (trackCurrent) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }

                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or by intent when it is not
            // bound.
            case 19:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String trackUri = audioItem.uri;
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(trackUri);
                        } else {
                            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", trackUri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    /**
     * Order matters: the controls stub is inflated and the buttons wired before the RecyclerView
     * and its layout manager exist, and both exist before any path below calls setupTrackList.
     * Saved state is restored next, then the playlist is loaded, expanded or built, and theme
     * colours are applied last, once all controls are inflated.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio331050_activity_title);
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID leaves the inflated layout with its own id instead of the stub's.
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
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

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppInfo.getAppId(this);
        }

        boolean requestDisplayed = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys must match those written in onSaveInstanceState.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                requestDisplayed = true;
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
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Only a fresh creation may auto-play track 0.
        initialRefresh = (savedInstanceState == null);

        // When the manager service is not busy, an expandable playlist is requested from it,
        // otherwise the list is built at once from the resource arrays.
        if (!Audio331050_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio331050_track_types,
                    R.array.Audio331050_track_files);
            if (playlistExpandable) {
                refreshNeeded = true;
                // 86400000 ms is 24 hours, the oldest saved playlist accepted; while the info
                // dialog was open or pending, 0 is passed instead.
                long maxAge = 86400000L;
                if (showingTrackInfo || requestDisplayed) {
                    maxAge = 0;
                }
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio331050/playlist_810944_633959_331050";

                Playlist.PlaylistExpander resourceBuilder = builder.withResources(this, R.array.Audio331050_track_files,
                        R.array.Audio331050_track_titles,
                        R.array.Audio331050_track_descriptions,
                        R.array.Audio331050_track_types);

                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.className = getClass().getName();
                // The list is built synchronously here, so the adapter can be set up right away
                // without waiting for a broadcast.
                playlist = resourceBuilder.build();
                setupTrackList();
            }
        } else {
            // The manager is still busy from a previous instance; its broadcast will reach the
            // receiver that onStart registers, so only the flags are set up here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio331050_track_types,
                        R.array.Audio331050_track_files);
                refreshNeeded = playlistExpandable;
            }

            if (Audio331050_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // The rotation is stored at creation.
            displayRotation = display.getRotation();
        }

        applyThemeColors(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Id 2 is the track-info dialog and id 3 the indeterminate progress shown while info is
     * fetched; other ids go to the base class.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with no parent because AlertDialog hosts it; the reference is kept for
                // onPrepareDialog.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                DialogInterface.OnClickListener okListener = new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int whichButton) {
                        showingTrackInfo = false;
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                };

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, okListener)
                        .setOnCancelListener(cancelListener)
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);

                DialogInterface.OnCancelListener cancelListener2 = new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the running lookup and removes the
                        // dialog, so a later showDialog(3) creates it anew.
                        if (pendingInfoTask != null) {
                            pendingInfoTask.cancel(true);
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                };

                progressDialog.setOnCancelListener(cancelListener2);
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * The share action stays only when shareVisible is set, and the refresh item only when
     * refreshNeeded is set; a refresh requested before the menu existed starts its animation here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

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

        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Cancels a pending info lookup, drops the service reference and stops the blinking.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (pendingInfoTask != null) {
            pendingInfoTask.cancel(true);
            pendingInfoTask = null;
        }

        pendingTrackItem = null;
        audioService = null;
        if (blinkController != null) {
            blinkController.stop();
        }
    }

    /**
     * Cases that leave handled false fall through to the base class. Repeat changes need a
     * playlist; share text prefers the service's now-playing text, then the list's current item,
     * then the app name.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode sRId;
        Playlist.RepeatMode rRId;
        String m = null;

        boolean handled;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_off:
                sRId = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(sRId, m);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                sRId = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(sRId, m);
                handled = false;
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    rRId = Playlist.RepeatMode.OFF;
                    setRepeatMode(rRId, m);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    rRId = Playlist.RepeatMode.ONE_TRACK;
                    setRepeatMode(rRId, m);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    rRId = Playlist.RepeatMode.ALL_TRACKS;
                    setRepeatMode(rRId, m);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case R.id.goto_current_track:
                handled = true;
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.refresh:
                handled = true;
                // The scroll row is saved before the refresh so the rebuilt list can be scrolled
                // back.
                savePlaybackPosition();
                expandPlaylist();
                String event = getEventName();
                String title = getActivityTitleForAnalytics();
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;
            case R.id.share:
                String intentString = "";
                if (audioService != null && audioService.hasTrack()) {
                    String statusString = audioService.getNowPlayingText();
                    if (statusString != null && statusString.length() > 0) {
                        // The no_track placeholder is not shared as a title.
                        if (!statusString.equals(getString(R.string.no_track))) {
                            intentString = getString(R.string.listening_to, statusString);
                        }
                    }

                    AudioItem track = audioService.getCurrentItem();
                    // For a remote track the URI is appended after a space so the link is shared
                    // as well.
                    if (track != null && track.isRemote()) {
                        if (intentString.length() > 0) {
                            intentString += " ";
                        }
                        intentString += track.uri;
                    }
                } else if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem track = playlist.getCurrentItem();
                        intentString = buildNowPlayingText(track);
                    }
                }

                if (intentString.length() == 0) {
                    String appName = AppInfo.getAppName(this, themeId);
                    intentString = getString(R.string.listening_to, appName);
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, intentString);
                startActivity(intent);

                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            } else {
                handled = false;
            }
        }

        return handled;
    }

    /**
     * Saves the first fully visible row, 0 when there is none, plus the list's playback state and
     * current index. commit writes synchronously, which matters because onPause may be the last
     * chance before the process ends.
     */
    private void savePlaybackPosition() {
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

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        savePlaybackPosition();
        configChanging = false;
    }

    /**
     * Dialog 2 shows each section (artist, album, year, stream stats, description) with its
     * heading and divider only when its text is non-empty. Dialog 3 starts the fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                // The info dialog is also re-prepared after recreation; with showingTrackInfo
                // false or no inflated view there is nothing to fill.
                if (!showingTrackInfo || trackInfoView == null) {
                    return;
                }

                TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (title != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        title.setText(trackInfoTitle);
                    } else {
                        title.setText(R.string.track_has_no_title);
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artist != null) {
                        artist.setText(trackInfoArtist);
                        artist.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artist != null) {
                        artist.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (album != null) {
                        album.setText(trackInfoAlbum);
                        album.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (album != null) {
                        album.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (year != null) {
                        year.setText(trackInfoYear);
                        year.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (year != null) {
                        year.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setText(trackInfoShoutcast);
                        shoutcast.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcast != null) {
                        shoutcast.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (description != null) {
                        description.setText(trackInfoDescription);
                        description.setVisibility(View.VISIBLE);
                        // The scroll is posted because before layout the description has no
                        // height, and scrolling then would be clamped to 0.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            Runnable runnable = new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            };
                            scrollView.post(runnable);
                        }
                    }
                } else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (description != null) {
                        description.setVisibility(View.GONE);
                    }
                }

                break;
            }
            // Live streams use Downloader unless their URI equals lastBadHtml, in which case empty
            // metadata is shown at once. Asset tracks read a file descriptor from the APK assets
            // through AssetInfoTask; other tracks go to RemoteInfoTask with the URI.
            case 3: {
                final AudioItem item = pendingTrackItem;
                if (item == null) {
                    // Removal is posted because the dialog is still being prepared at this point.
                    // A null pendingTrackItem means there is nothing to fetch, and the failure is told.
                    if (uiHandler != null) {
                        uiHandler.post(new Audio331050$19(this));
                    }
                    return;
                }

                if (item.type.isLiveStream()) {
                    boolean newHtml = isNewBadHtml(item.uri);
                    if (newHtml) {
                        pendingTrackItem = item;

                        Downloader task = new Downloader(new Audio331050$16(this, item));
                        pendingInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    Audio331050$17 listener = new Audio331050$17(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        pendingInfoTask = task;
                        try {
                            String assetPath = item.uri;
                            // A non-empty playlist folder is prefixed; for example folder "music"
                            // and URI "a.mp3" give "music/a.mp3".
                            String folderName = (playlist != null) ? playlist.folder : null;
                            if (folderName != null && !"".equals(folderName)) {
                                assetPath = folderName + "/" + assetPath;
                            }
                            // AssetManager.openFd throws IOException for a missing asset and for
                            // one stored compressed, which leads to the catch below.
                            AssetFileDescriptor fileDescriptor = getAssets().openFd(assetPath);
                            task.execute(new AssetFileDescriptor[]{fileDescriptor});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Audio331050$18(this, item));
                            }
                            return;
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        pendingInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
                break;
            }
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle and repeat modes each time the menu
     * opens; the repeat item id starts at the OFF entry as a default.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                int menuItemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int menuItemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case OFF:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = subMenu.findItem(menuItemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request codes 1–3 are the sound types from requestStoragePermissionAndSet; on a grant the
     * sound is set for the stored index. The pending state is cleared afterwards whatever the
     * outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneOfType(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermissionType = -1;
        pendingItemIndex = -1;
    }

    /**
     * Picks up where the manager left off: an EXPANDED status expands again, SAVED reloads with
     * the same 24-hour limit, and any other status leaves the list as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio331050_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 86400000L;
                loadPlaylist(maxAge);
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
     * Called when the activity is being recreated for a configuration change; onPause resets the
     * flag.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys match those read in onCreate. The scroll offset is read from the live dialog view only
     * while the info dialog is showing; otherwise the last stored value is left out.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (pendingTrackItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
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

        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", refreshNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        outState.putString("StatusText", statusText);
    }

    /**
     * Binds with the START action unless a bind is active or pending, registers the three
     * receivers once each, then refreshes the seek bar, which stays disabled until a service
     * playing this list is connected.
     */
    @Override
    protected void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceStarted) {
            serviceStarted = true;
            // The same intent carries PLAYER_TYPE 0, as the play button also sends.
            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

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
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, cancels the
     * cache sync, unbinds and resets both bind flags so the next onStart binds again, unregisters
     * every receiver and drops cached views that are re-looked-up later.
     */
    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Audio331050_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceStarted = false;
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

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int vibrantBackgroundColor, int vibrantTextColor) {
        if (vibrantBackgroundColor != -1) {
            toolbarColor = vibrantBackgroundColor;

            LinearLayout playerLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (playerLayout != null) {
                playerLayout.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(vibrantTextColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    // PlaylistAdapter.ItemClickListener implementation
    @Override
    public void onItemClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrack(position);

        String event = getEventName();
        String title = getActivityTitleForAnalytics();
    }

    /* Inner classes */

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts are ignored unless the service plays this screen's list, so another list
            // playing elsewhere does not drive these controls.
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                final int playerType = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);

                // valueOf throws for a missing or unknown state name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops any blinking and resets the time to
                    // "0:00"; Playing also restarts ticking through updateSeekBar; Paused starts
                    // the blink; Stopped resets progress and clears the title unless it already
                    // shows the no_track text.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayButtons(true);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        if (blinkController != null) {
                            blinkController.start();
                        }
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        updatePlayButtons(false);
                        if (blinkController != null && currentTimeView != null) {
                            blinkController.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so the current-track markers follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int seekPosition = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    String timeString = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(timeString);
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text becomes no_track; a non-empty text while stopped becomes empty
                // unless the title already shows no_track.
                String nowPlayingText = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                        && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache records of this list with the files and with
     * playback; the activity field must be set before execute or the first access throws
     * NullPointerException. For each known item, cached is cleared when caching is off or the file
     * is gone, queued items are downloaded when auto-download is on, and PLAYING or STREAMING
     * records are reset to STOPPED unless they are the service's current track in this list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio331050 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                boolean keepFiles = CacheSettings.isCacheEnabled();
                boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = null;
                    if (samePlaylist) {
                        currentItem = activity.audioService.getCurrentItem();
                    } else {
                        currentItem = AudioItem.empty();
                    }

                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean trackMatches = item.isSameAs(currentItem);
                            boolean inCache = activity.audioCacheService.isKnown(uri);
                            if (inCache) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                boolean isCached = cacheItem.cached;
                                // Example: with caching disabled, every cached record is cleared
                                // even if its file exists; with caching on, only records whose
                                // file is missing are cleared.
                                if (isCached && !(keepFiles && activity.cacheFileExists(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !trackMatches) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The current track gets STREAMING or PLAYING while playing and PAUSED
                            // when paused; a stopped service leaves its record as set above.
                            if (samePlaylist && trackMatches) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service only the cached flags are reconciled.
                    int itemCount = activity.playlist.size();
                    for (int i = 0; i < itemCount && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean inCache = activity.audioCacheService.isKnown(uri);
                            if (inCache) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached && !(keepFiles && activity.cacheFileExists(uri))) {
                                    activity.audioCacheService.setCached(uri, false);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            boolean result = changed;
            return new Boolean(result);
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object obj) {
            Boolean result = (Boolean) obj;

            // A cancelled task or no change leaves the list as it is.
            if ((!isCancelled()) && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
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
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both install the manager's list with the stored modes,
     * sync it into the service, rebuild the adapter and icons, and reassign it to the service if
     * the service had no list or this one. Only a load saves the list again and restores the
     * blink; only an expansion stops the refresh animation, which it does even when no list
     * arrived.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // serviceUsesPlaylist is computed first because it compares the service's list with
            // the list this screen held before the new one replaces it.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The service keeps following this playlist if it has none or already plays it
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode rRId = loadRepeatMode();
                Playlist.ShuffleMode sRId = loadShuffleMode();
                Playlist newList = Audio331050_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    // The stored modes override whatever modes the loaded file carried.
                    playlist.repeatMode = rRId;
                    playlist.shuffleMode = sRId;

                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // Writes the list back with the modes just applied.
                    savePlaylist();

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();

                    if (audioService != null && isPlayingPlaylist()) {
                        AudioService.PlaybackState status = audioService.getState();
                        if (status == AudioService.PlaybackState.Paused) {
                            if (blinkController != null) {
                                blinkController.start();
                            }
                        }
                    }
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved list, so the playlist is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean serviceUsesPlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode rRId = loadRepeatMode();
                Playlist.ShuffleMode sRId = loadShuffleMode();
                Playlist newList = Audio331050_PlaylistManager.getCurrentPlaylist();
                if (newList != null) {
                    playlist = newList;
                    playlist.repeatMode = rRId;
                    playlist.shuffleMode = sRId;

                    syncServicePlaylist(playlist);
                    setupTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (serviceUsesPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331050.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stateName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // valueOf throws for a status name that is not a PlaylistStatus; only an
                    // expansion error stops the refresh animation, load and save errors change
                    // nothing here.
                    PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // sound set
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action)) {
                // error
            }
        }
    }
}
