/*
 * Drives a single audio playlist screen. It lists the tracks in a RecyclerView with play, pause,
 * previous, next, shuffle and repeat controls. A long-pressed track can be shared, opened in an
 * info dialog, or set as a ringtone, notification or alarm sound after a chain of permission
 * checks. Playback runs in AudioService, which the activity binds in onStart and unbinds in
 * onStop; the local playlist and the service's playlist are kept in step, and when isSameAs says
 * they match, the UI treats the list as active. A separate playlist manager service loads, expands
 * and saves the list, and its broadcasts, like the playback ones, arrive through receivers
 * registered in onStart and removed in onStop.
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
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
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

public class Audio331038 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean firstStart = true;
    /**
     * One helper is held in a static field, so every instance of this screen shares it;
     * isParentReachable asks it whether the parent screen can be reached for the "material" style.
     */
    private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();
    /**
     * Stays -1 until onCreate fills it from AppInfo.getAppId. It is then passed to
     * AppInfo.getAppName to build fallback share text when nothing better is known.
     */
    int shareFallbackId;
    /**
     * Together with pendingTrackIndex, this remembers which sound request (1 ringtone, 2
     * notification, 3 alarm) is waiting on a permission step. Both are -1 when nothing is pending,
     * and every outcome path resets them to -1.
     */
    private int permissionRequest;
    /**
     * Playlist index of the track that the pending ringtone, notification or alarm request applies
     * to. It is read back once the permission result arrives.
     */
    private int pendingTrackIndex;
    /**
     * Starts as STREAM and is replaced in each onStart by the value PodcastPreferences reports.
     */
    private PlayerType playerType;
    private Toast toast;
    /**
     * Colour for the play, pause, previous and next buttons, the title and the time texts;
     * applyToolbarTheme recomputes it.
     */
    private int activeTint;
    private int toolbarColor;
    /**
     * Colour for mode indicators that are off. applyToolbarTheme derives it from activeTint
     * through ThemeUtils.getInactiveColor.
     */
    private int inactiveTint;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * True between onServiceConnected and either onServiceDisconnected or the unbind in onStop.
     * playTrackAt reads it to decide whether it must bind again.
     */
    private boolean serviceBound;
    /**
     * Set as soon as bindService is called, before the connection arrives, so that a second
     * onStart does not issue a second bind while the first is still pending. onStop clears it
     * along with serviceBound.
     */
    private boolean bindRequested;
    /**
     * These four flags decide which long-press menu entries onCreateItemContextMenu adds, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean ringtoneEnabled;
    private boolean notificationEnabled;
    private boolean alarmEnabled;
    private boolean shareEnabled;
    /**
     * When true, onCreateOptionsMenu keeps the share item and shows it always as an action. When
     * false, the item is removed from the menu.
     */
    private boolean shareMenuShown;
    /**
     * The last text given to setTrackTitle. It is kept even when the view is missing, so it can be
     * saved in the bundle and compared with the no_track string by the playback receiver.
     */
    private String statusText;
    /**
     * Toggled on every blinker tick; it decides whether the next tick shows or hides the
     * elapsed-time text.
     */
    private boolean blinkVisible;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private AudioService audioService;
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioCacheService cacheService;
    private CacheSyncTask cacheSyncTask;
    private boolean cacheBound;
    private boolean retainedInstance;
    /**
     * The no-argument Handler is bound to the looper of the thread that constructs the activity,
     * the main thread. Runnables posted from track-info callbacks therefore touch views on the UI
     * thread.
     */
    private final Handler uiHandler;
    private View infoView;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. It is saved in the bundle,
     * so after recreation onCreate knows the dialog was up. The dialog's OK and cancel handlers
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * Vertical scroll offset of the info dialog's ScrollView. onSaveInstanceState captures it and
     * onPrepareDialog restores it after layout.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text sections of the info dialog. fillTrackInfo sets them, and
     * onPrepareDialog hides any section whose string is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched, or is about to be. It is non-null from a long-press
     * "track info" choice until showTrackInfo or a cancel clears it, and it is parcelled into the
     * bundle so a fetch can restart after recreation.
     */
    AudioItem pendingItem;
    /**
     * The running info fetch (Downloader, AssetInfoTask or RemoteInfoTask). It is cancelled with
     * interruption when the progress dialog is cancelled or the activity is destroyed.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by isNewHtml against a stream URI. volatile makes a write from one thread visible
     * to reads on another, and the value travels through the bundle under the key LastBad7Html.
     */
    volatile String lastHtml;
    /**
     * The screen's own playlist. It may be replaced by the service's instance when the two are
     * isSameAs, so both sides then hold one shared object.
     */
    private Playlist playlist;
    private PlaylistLoadTask pendingLoad;
    /**
     * True only when onCreate ran without a saved bundle. Whichever of the service connection and
     * refreshPlaylistView first finds both a playlist and a service uses it to start track 0 once,
     * then clears it.
     */
    private boolean reloadPending;
    /**
     * Computed from the track resource arrays by Playlist.isExpandable. An expandable list is
     * loaded from and saved to Audio331038_playlist.json through the playlist manager instead of
     * being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * The refresh menu item, held only while refreshNeeded keeps it in the menu. It is null before
     * the menu exists, which is why startRefreshAnimation may have to defer.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshNeeded;
    /**
     * Records that a refresh animation was requested before the menu existed. onCreateOptionsMenu
     * starts it once the item is available, and the flag is saved across recreation.
     */
    private boolean progressPending;
    /**
     * Display rotation read in onCreate, or -1 when no display was available.
     */
    private int lastRotation;
    private BlinkTimer blinker;
    private Runnable progressUpdater;
    private ServiceConnection playbackConnection;
    private ServiceConnection cacheConnection;
    
    /**
     * Sets the -1 sentinels and default flags, then builds the two service connections, the blink
     * timer and the progress runnable once per instance so later bind and unbind calls can pass
     * the same objects.
     */
    public Audio331038() {
        super();
        // -1 in these three fields means "not yet known" or "nothing pending"; the code compares
        // against -1 rather than 0 because 0 is a valid track index and request value.
        this.shareFallbackId = -1;
        this.permissionRequest = -1;
        this.pendingTrackIndex = -1;
        this.playerType = PlayerType.STREAM;
        this.toast = null;
        // Both tints start with the same value. applyToolbarTheme replaces them from the toolbar
        // theme or the toolbar swatch colour.
        this.activeTint = -536870913;
        this.inactiveTint = -536870913;
        this.serviceBound = false;
        this.bindRequested = false;
        this.ringtoneEnabled = true;
        this.notificationEnabled = true;
        this.alarmEnabled = true;
        this.shareEnabled = false;
        this.shareMenuShown = false;
        this.blinkVisible = false;
        this.uiHandler = new Handler();
        this.lastRotation = -1;
        // Shared by onStart and playTrackAt. On connect, a service playlist that isSameAs the
        // local one is adopted as the local instance. That keeps its current index and playback
        // state, and makes both sides share one object. A service without tracks is given the
        // local list instead. startPosition = 0 and setAutoPlay(false) are set on every path so the
        // service waits for an explicit play intent.
        this.playbackConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // The binder must be a ServiceBinder, whose serviceReference yields the
                // AudioService instance. Any other binder type would fail this cast with a
                // ClassCastException.
                Audio331038.this.audioService = (AudioService)((ServiceBinder)binder).serviceReference.get();
                Audio331038.this.serviceBound = true;
                // Refreshes the seek bar, times and buttons straight away, so the screen shows the
                // service's current state without waiting for a broadcast.
                Audio331038.this.updateSeekBar();
                // A service found paused makes the elapsed time flash, as the Paused broadcast
                // does.
                if (Audio331038.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                    Audio331038.this.startBlinking();
                }
                if (Audio331038.this.playlist != null && Audio331038.this.audioService != null) {
                    final Playlist playlist = Audio331038.this.audioService.getPlaylist();
                    // When the service holds a different non-empty list, neither branch runs, so
                    // that playback is left undisturbed. The local list reaches the service later
                    // through the play button or playTrackAt.
                    if (playlist != null && playlist.size() != 0) {
                        if (Audio331038.this.playlist.isSameAs(playlist)) {
                            Audio331038.this.playlist = playlist;
                            Audio331038.this.audioService.startPosition = 0;
                            Audio331038.this.audioService.setAutoPlay(false);
                            // The adapter is pointed at the adopted instance, so row highlighting
                            // follows the service's current index instead of the local copy's.
                            final PlaylistAdapter adapter = (PlaylistAdapter)Audio331038.this.recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(playlist);
                            }
                        }
                    }
                    else {
                        Audio331038.this.audioService.setPlaylist(Audio331038.this.playlist);
                        Audio331038.this.audioService.startPosition = 0;
                        Audio331038.this.audioService.setAutoPlay(false);
                    }
                    // reloadPending is true only after a fresh create, not a restore. Track 0 is
                    // played once, only if the service is stopped or paused on another list, and
                    // the flag is cleared so a later rebind does not restart playback.
                    if (Audio331038.this.reloadPending) {
                        final boolean sameAs = Audio331038.this.playlist.isSameAs(Audio331038.this.audioService.getPlaylist());
                        if (Audio331038.this.audioService.isStopped() || Audio331038.this.audioService.isPaused() && !sameAs) {
                            Audio331038.this.playTrackAt(0);
                        }
                        Audio331038.this.reloadPending = false;
                    }
                }
                // Mode indicators are recoloured from the saved shuffle and repeat settings,
                // because applyToolbarTheme left them with the inactive tint.
                Audio331038.this.updateModeIcons();
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                // Only the flag is cleared; audioService keeps its last reference until onDestroy
                // nulls it.
                Audio331038.this.serviceBound = false;
            }
        };
        this.cacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
                // Same ServiceBinder unwrapping as the playback connection, here yielding the
                // AudioCacheService.
                Audio331038.this.cacheService = (AudioCacheService)((ServiceBinder)binder).serviceReference.get();
                Audio331038.this.cacheBound = true;
                // Once connected, the cache service is asked to queue a save under this screen's
                // own file name, so its records are kept per playlist screen.
                Audio331038.this.cacheService.queueSave("Audio331038_cache.dat");
            }
            
            @Override
            public final void onServiceDisconnected(final ComponentName componentName) {
                Audio331038.this.cacheBound = false;
                // Forgets any pending load when the cache service goes away.
                Audio331038.this.pendingLoad = null;
            }
        };
        // Runs on each blink tick and alternates the elapsed-time text between VISIBLE (0) and
        // INVISIBLE (4). Starting from blinkVisible false, the first tick hides the text and flips
        // the flag, and the next tick shows it again, so the time flashes while paused.
        this.blinker = new BlinkTimer(new Runnable() {
            @Override
            public final void run() {
                if (Audio331038.this.currentTimeView != null) {
                    if (Audio331038.this.blinkVisible) {
                        Audio331038.this.currentTimeView.setVisibility(0);
                    }
                    else {
                        Audio331038.this.currentTimeView.setVisibility(4);
                    }
                    Audio331038.this.blinkVisible = !Audio331038.this.blinkVisible;
                }
            }
        });
        // Updates the seek bar and elapsed time once and then reposts itself on the seek bar every
        // 1000 ms while the service reports playing. The chain ends by itself on the first tick
        // after playback stops.
        this.progressUpdater = new Runnable() {
            @Override
            public final void run() {
                // The runnable can fire after onStop has nulled seekBar, or before a service is
                // bound; it then does nothing and does not repost.
                if (Audio331038.this.audioService == null || Audio331038.this.seekBar == null) {
                    return;
                }
                final int position = Audio331038.this.audioService.getPosition();
                // -1 from getPosition means no position is known. The bar still receives -1, which
                // SeekBar clamps to its minimum, and the text is forced to 0:00.
                if (position != -1) {
                    Audio331038.this.seekBar.setProgress(position);
                    Audio331038.this.setCurrentTimeText(TimeFormatter.format(position));
                }
                else {
                    Audio331038.this.seekBar.setProgress(position);
                    Audio331038.this.setCurrentTimeText("0:00");
                }
                if (Audio331038.this.audioService.isPlaying()) {
                    Audio331038.this.seekBar.postDelayed(Audio331038.this.progressUpdater, 1000L);
                }
            }
        };
    }
    
    /**
     * Builds "listening to" text for sharing. With title "Song", artist "A" and year "1999" the
     * text is "Song (A, 1999)". With album "B" and year but no artist it is "Song (B, 1999)", and
     * with only a year it is "Song (1999)". Without any of the three, the bare title is used.
     */
    private String buildNowPlayingText(final AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                final String artist = item.artist;
                final String album = item.album;
                final String year = item.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                // Remote items get a space and their URI appended, so the shared text carries
                // where the audio lives. Local items keep just the title.
                text = item.isRemote() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                // With no title, the item's URI alone becomes the text. With neither title nor
                // URI, the text stays empty and only the listening_to wrapper remains.
                final String url = item.uri;
                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, text);
    }
    
    /**
     * Second step of the set-as-sound chain, after canWriteSettings has passed. It records the
     * request first, because the dialog callbacks and onRequestPermissionsResult read these fields
     * rather than the parameters.
     */
    private void checkStoragePermission(final int request, final int trackIndex) {
        this.permissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        // checkSelfPermission returns 0 (PERMISSION_GRANTED) when write access to external storage
        // is already held; any other value leads to a request.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            // When the platform says a rationale should be shown, the explanation dialog comes
            // first. Only its OK button (-1) goes on to the actual permission request, using the
            // stored request value as the request code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showPermissionDialog(this.getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        switch (which) {
                            case -1: {
                                ActivityCompat.requestPermissions(Audio331038.this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, Audio331038.this.permissionRequest);
                                return;
                            }
                            // The negative button, like cancelling the dialog, drops the pending
                            // request, so a later permission result cannot act on a stale track
                            // index.
                            default: {
                                Audio331038.this.permissionRequest = -1;
                                Audio331038.this.pendingTrackIndex = -1;
                                return;
                            }
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio331038.this.permissionRequest = -1;
                        Audio331038.this.pendingTrackIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale, the system prompt is shown directly. Its answer comes back
            // through onRequestPermissionsResult with the same request code, 1, 2 or 3.
            ActivityCompat.requestPermissions(this, new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, request);
            return;
        }
        // The permission is already held, so the request is mapped to a sound type at once: 1
        // stays 1 (ringtone), 2 stays 2 (notification), and 3 becomes 4, which getSoundTypeName
        // names as the alarm sound.
        switch (request) {
            case 1: {
                this.setTrackAsSound(trackIndex, 1);
                break;
            }
            case 2: {
                this.setTrackAsSound(trackIndex, 2);
                break;
            }
            case 3: {
                this.setTrackAsSound(trackIndex, 4);
                break;
            }
            default: {
                break;
            }
        }
        this.permissionRequest = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Asks the playlist manager service to load Audio331038_playlist.json, passing a maximum age
     * in milliseconds. onCreate passes 0 or 86400000 (24 hours), and onRestart passes 86400000.
     * PlaylistManagerReceiver, registered in onStart, handles the PLAYLIST_LOADED and
     * PLAYLIST_NOT_LOADED broadcasts for this list.
     */
    private void loadPlaylistWithMaxAge(final long maxAgeMillisecs) {
        final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.action.LOAD", null, this, Audio331038_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331038_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
        this.startService(intent);
    }
    
    /**
     * Fills the dialog fields from an item and optional stream metadata. Artist, album and year
     * are always emptied here, so onPrepareDialog hides those sections and only title, status and
     * description can appear.
     */
    private void fillTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        String shoutcast;
        // != is an identity test, so only the exact object returned by TrackMetadata.empty()
        // counts as "no metadata". Any other instance is formatted.
        if (metadata != null && metadata != TrackMetadata.empty()) {
            final String separator = System.getProperty("line.separator");
            // With a non-empty song title, the dialog title becomes the item title, a blank line,
            // then the song; for example "Radio" and "Tune" give "Radio", an empty line, and
            // "Tune".
            this.trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + separator + separator + metadata.getSongTitle() : item.title;
            // Five lines: online or offline (a non-zero status means online), current and unique
            // listeners, peak listeners, maximum listeners, and bitrate, joined with the platform
            // line separator.
            shoutcast = new StringBuilder()
                    .append(this.getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate))).toString();
        }
        else {
            this.trackInfoTitle = item.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = item.description;
    }
    
    /**
     * Completion point for every info fetch path. It may be reached off the main thread, so the
     * task fields are cleared at once and the dialog work is posted to uiHandler.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {
        this.trackInfoTask = null;
        this.pendingItem = null;
        if (this.uiHandler != null) {
            this.uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    // The progress dialog (3) is removed before the info dialog (2) is shown. The
                    // fields are filled before showDialog, because showDialog triggers
                    // onPrepareDialog, which reads them.
                    Audio331038.this.removeDialog(3);
                    Audio331038.this.fillTrackInfo(item, metadata);
                    Audio331038.this.trackInfoScrollY = 0;
                    Audio331038.this.showingTrackInfo = true;
                    Audio331038.this.showDialog(2);
                    Audio331038.this.isNewHtml(item.uri);
                }
            });
        }
    }
    
    /**
     * The steps the track-info helpers (Audio331038$16 to $19) take on this screen: resetTrackInfo
     * forgets the finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    void resetTrackInfo() {
        this.trackInfoTask = null;
        this.pendingItem = null;
    }
    
    void scrollTrackInfoToTop() {
        this.trackInfoScrollY = 0;
    }
    
    /**
     * Recolours the shuffle indicator. SEQUENTIAL resets the standard icon with the inactive tint,
     * SHUFFLE keeps the current drawable with the active tint, and any other mode falls back to
     * the standard icon with the inactive tint.
     */
    private void updateShuffleIcon(final Playlist.ShuffleMode mode) {
        final ImageButton button = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (mode) {
                case SEQUENTIAL: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveTint;
                    break;
                }
                case SHUFFLE: {
                    color = this.activeTint;
                    break;
                }
                default: {
                    button.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Applies a shuffle mode to the local list, the service's list, the indicator and the saved
     * preference. A non-empty message is toasted; the options-menu paths pass null, so they stay
     * silent.
     */
    private void setShuffleMode(final Playlist.ShuffleMode mode, final String message) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (this.audioService != null) {
            servicePlaylist = this.audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            // The service list is reshuffled only when it has no local list to compare with or
            // hasSameOrder says its order differs from the local one. A list that already matches
            // the freshly shuffled local order is left as it is.
            if (mode == Playlist.ShuffleMode.SHUFFLE && (this.playlist != null ? !servicePlaylist.hasSameOrder(this.playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        this.updateShuffleIcon(mode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // commit() writes synchronously, so getShuffleModeSetting sees the new value at
                // once; the click handler relies on that to toggle correctly on the next tap.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * Chooses the repeat icon and tint for a mode. OFF shows the plain repeat icon with the
     * inactive tint, ONE_TRACK the repeat-one icon with the active tint, and ALL_TRACKS the plain
     * icon with the active tint.
     */
    private void updateRepeatIcon(final Playlist.RepeatMode mode) {
        final ImageView view = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveTint;
                    break;
                }
                case ONE_TRACK: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.activeTint;
                    break;
                }
                case ALL_TRACKS: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.activeTint;
                    break;
                }
                default: {
                    view.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Pushes a repeat mode to the service and to the local list, updates the indicator, and
     * persists the mode name under REPEAT_MODE, which getRepeatModeSetting reads back.
     */
    private void setRepeatMode(final Playlist.RepeatMode mode, final String message) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(mode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
        }
        this.updateRepeatIcon(mode);
        final SharedPreferences preferences = this.getAudioPreferences();
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            this.showToast(message);
        }
    }
    
    /**
     * One listener serves both buttons, and it tells them apart by the which argument (-1 for OK,
     * -2 for cancel). Dismissing by back or outside touch goes to cancelListener instead.
     */
    private void showPermissionDialog(final String message, final DialogInterface.OnClickListener listener, final DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }
    
    /**
     * The pause button is shown only when playing is true and this screen's list is the service's;
     * otherwise the play button is shown. Visibility 8 (GONE) removes the hidden one from the
     * layout, so the two buttons occupy one slot.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        final boolean showPause = playing && this.isPlaylistActive();
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (showPause) {
                this.playButton.setVisibility(8);
            }
            else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (showPause) {
                this.pauseButton.setVisibility(0);
                return;
            }
            this.pauseButton.setVisibility(8);
        }
    }
    
    /**
     * True only when the cache service is bound, the URL is non-empty, and a file exists at the
     * path the service maps that URL to.
     */
    private boolean isCachedFileAvailable(final String url) {
        return this.cacheService != null && url != null && url.length() > 0 && new File(this.cacheService.getPath(url)).exists();
    }
    
    /**
     * A null URL gives false; any other URL is "new" unless it equals lastHtml exactly.
     */
    private boolean isNewHtml(final String url) {
        return url != null && !url.equals(this.lastHtml);
    }
    
    /**
     * First step of the set-as-sound chain on API 23 and later, when the app may not yet write
     * system settings. OK opens the system settings screen for this package with request code 50,
     * and onActivityResult continues the chain.
     */
    private void requestWriteSettingsPermission(final int request, final int trackIndex) {
        this.permissionRequest = request;
        this.pendingTrackIndex = trackIndex;
        this.showPermissionDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int which) {
                switch (which) {
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                        Audio331038.this.startActivityForResult(intent, 50);
                        return;
                    }
                    default: {
                        Audio331038.this.permissionRequest = -1;
                        Audio331038.this.pendingTrackIndex = -1;
                        return;
                    }
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio331038.this.permissionRequest = -1;
                Audio331038.this.pendingTrackIndex = -1;
            }
        });
    }
    
    /**
     * Hands a freshly loaded or expanded list to the service while trying to keep the service's
     * current track. If the service holds a list that is neither isEqualTo nor isSameAs the new
     * one, the method returns without calling setPlaylist, so unrelated playback is left alone.
     */
    private void syncServicePlaylist(final Playlist playlist) {
        if (this.audioService != null && playlist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                if (!servicePlaylist.isEqualTo((Object)this.playlist)) {
                    if (!servicePlaylist.isSameAs(playlist)) {
                        return;
                    }
                    // The service's current index is kept when it still points at the item the
                    // service is playing. Otherwise the playing item is looked up in the new list,
                    // first as an item and then by URI. For example, an index of -1 with the
                    // playing URI found at position 2 gives index 2.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = playlist.indexOf(currentItem);
                            if (index == -1) {
                                index = playlist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index that is -1 or out of range for the new list is not applied, so the
                    // new list keeps its own current index.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied whenever the service had a list, so the new list
                // shows the same playing, paused or stopped state as the old one.
                playlist.playbackState = this.audioService.getState();
            }
            // Reached both after the matching checks and when the service had no list at all;
            // startPosition 0 makes the next play start from the beginning.
            this.audioService.setPlaylist(playlist);
            this.audioService.startPosition = 0;
        }
    }
    
    /**
     * Reuses one Toast built with LENGTH_SHORT (0), so a new message replaces the text on screen
     * instead of queueing behind the previous toast. Empty or null messages are ignored.
     */
    private void showToast(final String message) {
        if (message != null && message.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(message);
                this.toast.show();
            }
        }
    }
    
    /**
     * Computes the tints and applies them to the music controls. A colour of -1 means none was
     * supplied, so the text colour of the toolbar_theme attribute is used; if that attribute
     * resolves to 0, the previous activeTint stays.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, theme));
                this.activeTint = color;
            }
        }
        else {
            this.activeTint = color;
        }
        // inactiveTint equals activeTint unless a toolbar theme exists, in which case
        // ThemeUtils.getInactiveColor derives it from activeTint in that theme.
        this.inactiveTint = this.activeTint;
        final int theme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (theme != 0) {
            this.inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, theme), this.activeTint);
        }
        final ImageView playView = (ImageView)this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView)this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitle = (TextView)this.findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(this.activeTint);
        }
        final TextView timeCurrent = (TextView)this.findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(this.activeTint);
        }
        final ImageView prevView = (ImageView)this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView)this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.activeTint, PorterDuff.Mode.SRC_IN);
        }
        // Both mode indicators get the inactive tint here whatever the current modes are;
        // updateModeIcons later recolours them from the saved settings.
        final ImageView shuffleView = (ImageView)this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView)this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotal = (TextView)this.findViewById(R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(this.activeTint);
        }
    }
    
    /**
     * Checks in order: external storage must be mounted, a playlist must exist, the index must be
     * valid, the item must not be a live stream, and a ringtone (type 1) needs a phone. Each
     * failure ends with a long toast (1).
     */
    private void setTrackAsSound(final int trackIndex, final int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(trackIndex)) {
                    item = this.playlist.getItem(trackIndex);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getSoundTypeName(soundType)), 1).show();
                        return;
                    }
                    if (!this.hasPhone() && soundType == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, 1).show();
                        return;
                    }
                    // The item, the playlist folder and the sound type travel to
                    // SetRingtoneService as extras. The outcome is announced with the RINGTONE_SET
                    // and ERROR actions that SetRingtoneReceiver listens for.
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", soundType);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, 1).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getSoundTypeName(soundType)), 1).show();
    }
    
    /**
     * The view is looked up lazily and cached. A missing view makes the call a no-op, and onStop
     * does not clear this cache.
     */
    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }
    
    /**
     * Plays a track by index through the service. The local current index is set first, so the
     * list handed to the service already points at the chosen track. recyclerView must already
     * exist, so this must not run before onCreate has set it.
     */
    private void playTrackAt(final int index) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(index);
        }
        final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
        // Nothing is sent unless the adapter returns an item for the index and a service reference
        // exists; the local index change above still stays.
        if ((adapter != null ? (AudioItem)adapter.getItem(index) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
            this.startService(intent);
            // Dropping the cached title view makes updateSeekBar refresh the title from the
            // service's now-playing text, because updateSeekBar sets the title only while
            // titleView is null.
            this.titleView = null;
            if (!this.serviceBound) {
                this.bindRequested = true;
                // When not yet bound, the play intent is reused for binding with flag 1
                // (BIND_AUTO_CREATE). The connection callback then refreshes the seek bar; when
                // already bound, it is refreshed here.
                this.bindService(intent, this.playbackConnection, 1);
                return;
            }
            this.updateSeekBar();
        }
    }
    
    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }
    
    /**
     * Yields "audio_event". The callers shown call it and discard the value.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }
    
    /**
     * Maps a sound type to its display name: 1 ringtone, 2 notification sound, 4 alarm sound. Any
     * other value throws IllegalArgumentException, so callers must pass one of these three.
     */
    private String getSoundTypeName(final int soundType) {
        int resId;
        if (soundType != 4) {
            switch (soundType) {
                case 1: {
                    resId = R.string.ringtone;
                    break;
                }
                case 2: {
                    resId = R.string.notification_sound;
                    break;
                }
                default: {
                    throw new IllegalArgumentException("Invalid type: " + soundType);
                }
            }
        }
        else {
            resId = R.string.alarm_sound;
        }
        return this.getString(resId);
    }
    
    /**
     * Records the text in statusText even when the view cannot be found, so the value can still be
     * saved and compared later.
     */
    private void setTrackTitle(final String text) {
        this.statusText = text;
        if (this.titleView == null) {
            this.titleView = (TextView)this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(text);
        }
    }
    
    /**
     * Asks the playlist manager to rebuild the list from the resource arrays. The descriptor is
     * handed over as the manager's current playlist, carrying the path, the saved modes and this
     * class name, before the EXPAND intent is sent with the array ids.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio331038_PlaylistManager.class);
        final Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio331038/playlist_810944_633959_331038";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = this.getShuffleModeSetting();
        builder.repeatMode = this.getRepeatModeSetting();
        builder.className = this.getClass().getName();
        Audio331038_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331038_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331038_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331038_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331038_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331038_playlist.json");
        // SAVE_AFTER_EXPANDING asks the manager to save after expanding, which is why the
        // PLAYLIST_EXPANDED branch of the receiver, unlike PLAYLIST_LOADED, does not call
        // savePlaylist.
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        // The refresh animation runs until the receiver sees PLAYLIST_EXPANDED or an ERROR with
        // status ERROR_EXPANDING.
        this.startRefreshAnimation();
    }
    
    /**
     * Shows the current playlist. The first call creates the adapter, with this activity as click
     * and context-menu listener; later calls only swap the list, which keeps the existing adapter.
     */
    private void refreshPlaylistView() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio331038));
        }
        else {
            final PlaylistAdapter adapter = (PlaylistAdapter)this.recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            // Restores the scroll position that savePlaybackPosition stored in the activity's
            // private preferences, or the top when none was saved.
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        // Same start-once check as in the service connection. It needs both a list and a service,
        // so whichever of the two arrives second starts track 0 and clears reloadPending.
        if (this.reloadPending && this.playlist != null && this.audioService != null) {
            final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || this.audioService.isPaused() && !sameAs) {
                this.playTrackAt(0);
            }
            this.reloadPending = false;
        }
    }
    
    /**
     * A named preferences file, unlike getPreferences(0), which is private to this activity. The
     * shuffle and repeat settings stored here are shared with any code that opens the same name.
     */
    private SharedPreferences getAudioPreferences() {
        return this.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", 0);
    }
    
    /**
     * The stored name, defaulting to OFF when absent, decides the mode whenever the preferences
     * object exists. The playlist and then the service are consulted only when it is null. A
     * stored string that names no RepeatMode constant makes valueOf throw
     * IllegalArgumentException.
     */
    private Playlist.RepeatMode getRepeatModeSetting() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.repeatMode;
            }
            if (this.audioService != null) {
                return this.audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }
    
    /**
     * Same lookup as getRepeatModeSetting for the PLAYLIST_MODE key: the stored name or SEQUENTIAL
     * wins when preferences exist, and valueOf throws on an unknown name.
     */
    private Playlist.ShuffleMode getShuffleModeSetting() {
        final SharedPreferences preferences = this.getAudioPreferences();
        Playlist.ShuffleMode mode;
        if (preferences != null) {
            mode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        else {
            mode = null;
        }
        if (mode == null) {
            if (this.playlist != null) {
                return this.playlist.shuffleMode;
            }
            if (this.audioService != null) {
                return this.audioService.getShuffleMode();
            }
            mode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return mode;
    }
    
    /**
     * Saves the list scroll position and, when a playlist exists, its playback state name and
     * current index in the activity's private preferences. Only listIndex is read back in the code
     * shown, by refreshPlaylistView.
     */
    private void savePlaybackPosition() {
        if (this.layoutManager != null) {
            int firstVisible = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            // -1 means no row is fully visible, for example on a very short screen, so 0 is saved
            // instead.
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (this.playlist != null) {
                        editor.putString("playerState", this.playlist.playbackState.name());
                        editor.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    
    /**
     * The central "is this screen's list the one playing" test. It is false without a bound
     * service or local list, and it gates play and pause visibility, the seek bar, the receiver,
     * and the previous and next behaviour.
     */
    private boolean isPlaylistActive() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }
    
    private void stopBlinking() {
        // The timer is stopped and the text forced back to VISIBLE, because the last tick may have
        // left it hidden.
        if (this.blinker != null && this.currentTimeView != null) {
            this.blinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }
    
    /**
     * From API 23, writing system settings needs the separate grant that Settings.System.canWrite
     * reports; earlier releases need no extra step, so true is returned.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        }
        return true;
    }
    
    private boolean hasPhone() {
        final TelephonyManager telephonyManager = (TelephonyManager)this.getSystemService("phone");
        // A missing TelephonyManager is treated as a phone being present; only PHONE_TYPE_NONE (0)
        // counts as no phone, which hides the ringtone entry and blocks setting a ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }
    
    private void startRefreshAnimation() {
        boolean pending;
        if (this.refreshMenuItem != null) {
            MenuItemCompat.expandActionView(this.refreshMenuItem);
            pending = false;
        }
        else {
            // Menu not created yet: start once it is.
            pending = true;
        }
        this.progressPending = pending;
    }
    
    /**
     * Puts the bar at 0 and the elapsed text at 0:00, looking the bar up first if onStop cleared
     * it.
     */
    private void resetSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }
    
    private void stopRefreshAnimation() {
        if (this.refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(this.refreshMenuItem);
        }
        // Always clears progressPending, so a request made before the menu existed is dropped too.
        this.progressPending = false;
    }
    
    /**
     * Rebinds the seek bar to the service each time it is called, looking the view up afresh. The
     * bar is enabled only when a service exists and isPlaylistActive is true; otherwise it is
     * disabled and left unchanged.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlaylistActive()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    // The duration becomes the bar's maximum, so progress values are in the same
                    // units the service uses for getPosition and seekTo.
                    this.seekBar.setMax(this.audioService.getDuration());
                    if (this.titleView == null) {
                        this.setTrackTitle(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String positionText;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        positionText = TimeFormatter.format(position);
                    }
                    else {
                        this.seekBar.setProgress(0);
                        positionText = "0:00";
                    }
                    this.setCurrentTimeText(positionText);
                    final int duration = this.audioService.getDuration();
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    // While playing, the self-reposting progressUpdater is started one second from
                    // now.
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                }
                else {
                    this.seekBar.setProgress(0);
                }
                // The listener is installed on each call. Only user drags are acted on: a seek is
                // sent only when this list is active, while the elapsed text follows the drag in
                // either case.
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar bar, final int progress, final boolean fromUser) {
                        if (fromUser && Audio331038.this.audioService != null) {
                            if (Audio331038.this.isPlaylistActive()) {
                                Audio331038.this.audioService.seekTo(progress);
                            }
                            Audio331038.this.setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }
                    
                    @Override
                    public final void onStartTrackingTouch(final SeekBar bar) {
                    }
                    
                    @Override
                    public final void onStopTrackingTouch(final SeekBar bar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            this.seekBar.setEnabled(false);
        }
    }
    
    /**
     * The manager reads the list from its static current playlist, so that is set before the SAVE
     * intent is sent.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.action.SAVE", null, this, Audio331038_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331038_playlist.json");
        Audio331038_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }
    
    private void startBlinking() {
        if (this.blinker != null) {
            this.blinker.start();
        }
    }
    
    private void updateModeIcons() {
        this.updateShuffleIcon(this.getShuffleModeSetting());
        this.updateRepeatIcon(this.getRepeatModeSetting());
    }
    
    @Override
    public final void onItemClick(final int index) {
        // A negative index, such as the -1 a RecyclerView reports when there is no position, is
        // ignored.
        if (index < 0) {
            return;
        }
        this.playTrackAt(index);
        getEventName();
        this.getActivityTitleForAnalytics();
    }
    
    /**
     * Builds the long-press menu for a row. The group id carries the action (6 info, 1 ringtone, 2
     * notification, 3 alarm, 4 share) and the item id carries the track index, which
     * onContextItemSelected decodes.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu menu, final int index) {
        if (this.playlist != null && this.playlist.isValidIndex(index)) {
            final AudioItem item = this.playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a device with telephony, matching the check
            // setTrackAsSound makes before starting the service.
            if (this.ringtoneEnabled && this.hasPhone()) {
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
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio331038_activity_title);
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
        return this.getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isDetailActivity() {
        return false;
    }
    
    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared static helper with the style name "material".
        return Audio331038.parentChecker.isReachable(this, "material");
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        // 50 is the code used by requestWriteSettingsPermission. The result code is not used;
        // canWriteSettings is queried instead, and on success the chain moves on to the storage
        // permission step with the remembered request and track.
        if (n == 50) {
            if (this.canWriteSettings()) {
                if (this.permissionRequest != -1 && this.pendingTrackIndex != -1) {
                    this.checkStoragePermission(this.permissionRequest, this.pendingTrackIndex);
                }
            }
            else {
                // Write-settings access is still missing, so the pending request is dropped.
                this.permissionRequest = -1;
                this.pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }
    
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    /**
     * Dispatches the transport buttons by view id. Play, pause and stop go to the service as start
     * intents, and previous and next use the service only when this list is active.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    // Play always hands the local list to the service first, so pressing play on
                    // this screen takes over from another list. The current index is used, or 0
                    // when there is no list.
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", (this.playlist != null) ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    getEventName();
                    this.getActivityTitleForAnalytics();
                }
            }
            else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    // When the service is playing something else, previous and next only move the
                    // local current index and redraw the rows, without starting playback.
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.next) {
                if (this.isPlaylistActive()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                }
                else if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
            }
            else if (id == R.id.indicator_shuffle) {
                // The shuffle button toggles between SEQUENTIAL and SHUFFLE, based on the saved
                // setting rather than the indicator's look.
                if (this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                }
                else {
                    this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (id == R.id.indicator_repeat) {
                // The repeat button cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
                // toasting each new mode.
                final Playlist.RepeatMode repeatModeSetting = this.getRepeatModeSetting();
                switch (repeatModeSetting) {
                    case OFF: {
                        this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.setRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
    
    /**
     * Decodes a long-press choice: the group id selects the action and the item id is the track
     * index. Handled groups return true even when a guard stops the action, so the base class does
     * not see them.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem menuItem) {
        final int itemId = menuItem.getItemId();
        if (itemId == -1) {
            return super.onContextItemSelected(menuItem);
        }
        switch (menuItem.getGroupId()) {
            default: {
                return super.onContextItemSelected(menuItem);
            }
            case 6: {
                if (this.playlist != null) {
                    // Storing the item and then showing dialog 3 starts the info fetch, because
                    // onPrepareDialog for dialog 3 reads pendingItem.
                    final AudioItem item = this.playlist.getItem(itemId);
                    if (item != null) {
                        item.type.isLiveStream();
                        this.pendingItem = item;
                        this.showDialog(3);
                    }
                    break;
                }
                break;
            }
            case 1: {
                if (!this.ringtoneEnabled) {
                    break;
                }
                // Groups 1 to 3 share one chain: settings-write access first (asking through the
                // settings screen if needed), then storage permission, then setTrackAsSound.
                if (this.canWriteSettings()) {
                    this.checkStoragePermission(1, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(1, itemId);
                break;
            }
            case 2: {
                if (!this.notificationEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.checkStoragePermission(2, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(2, itemId);
                break;
            }
            case 3: {
                if (!this.alarmEnabled) {
                    break;
                }
                if (this.canWriteSettings()) {
                    this.checkStoragePermission(3, itemId);
                    break;
                }
                this.requestWriteSettingsPermission(3, itemId);
                break;
            }
            case 4: {
                if (!this.shareEnabled) {
                    break;
                }
                if (this.playlist != null) {
                    final AudioItem item2 = this.playlist.getItem(itemId);
                    if (item2 != null) {
                        final String nowPlayingText = this.buildNowPlayingText(item2);
                        // The share text falls back to the app name whenever buildNowPlayingText
                        // returns an empty string.
                        final String shareText = nowPlayingText.length() == 0
                                ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.shareFallbackId))
                                : nowPlayingText;
                        final Intent intent = new Intent("android.intent.action.SEND");
                        intent.setType("text/plain");
                        intent.putExtra("android.intent.extra.TEXT", shareText);
                        this.startActivity(intent);
                        return true;
                    }
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, 1).show();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist, 1).show();
                }
                break;
            }
            // Group 11 downloads the track with autoplay and group 12 without it. Only cacheable,
            // non-live items qualify. With no bound cache service, a DOWNLOAD intent carrying the
            // URI and autoplay flag is sent to AudioCacheService instead.
            case 11: {
                if (this.playlist != null) {
                    final AudioItem item3 = this.playlist.getItem(itemId);
                    if (item3 != null && item3.isCacheable() && !item3.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item3.uri, false, true);
                        }
                        else {
                            final Intent intent3 = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent3.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item3.uri);
                            intent3.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                            this.startService(intent3);
                        }
                        getEventName();
                        this.getActivityTitleForAnalytics();
                        break;
                    }
                    break;
                }
                break;
            }
            case 12: {
                if (this.playlist != null) {
                    final AudioItem item4 = this.playlist.getItem(itemId);
                    if (item4 != null && item4.isCacheable() && !item4.type.isLiveStream()) {
                        if (this.cacheService != null) {
                            this.cacheService.download(item4.uri, false, false);
                        }
                        else {
                            final Intent intent4 = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent4.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item4.uri);
                            intent4.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                            this.startService(intent4);
                        }
                        break;
                    }
                    break;
                }
                break;
            }
            // Cancelling a download needs a bound cache service; with none bound, nothing happens.
            case 13: {
                if (this.playlist != null && this.cacheService != null) {
                    final AudioItem item5 = this.playlist.getItem(itemId);
                    if (item5 != null) {
                        this.cacheService.cancelDownload(item5.uri);
                    }
                    break;
                }
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                this.playTrackAt(itemId);
                getEventName();
                this.getActivityTitleForAnalytics();
                break;
            }
            // Pause (16) and stop (17) act only when this list is active and the chosen row is its
            // current track, so a long press on another row cannot stop unrelated playback.
            case 16: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            case 17: {
                if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                    this.audioService.startPosition = 0;
                    this.audioService.setAutoPlay(false);
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                    break;
                }
                break;
            }
            // Restart (18) rewinds the current track to 0 and clears the cached progress for its
            // URI. For any other row, only the cached progress is cleared, and only when the cache
            // service is bound; the rows are redrawn if anything changed.
            case 18: {
                if (this.audioService != null && this.playlist != null) {
                    boolean b4 = false;
                    if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                        this.audioService.startPosition = 0;
                        this.audioService.setAutoPlay(false);
                        this.audioService.seekTo(0);
                        if (this.cacheService != null) {
                            this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        }
                        b4 = true;
                    }
                    else if (this.cacheService != null) {
                        this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                        b4 = true;
                    }
                    if (b4) {
                        final RecyclerView.Adapter adapter3 = this.recyclerView.getAdapter();
                        if (adapter3 != null) {
                            adapter3.notifyDataSetChanged();
                            break;
                        }
                    }
                    break;
                }
                break;
            }
            // Group 19 deletes the cached file through the bound service or, failing that, through
            // a DELETE intent to AudioCacheService.
            case 19: {
                if (this.playlist != null) {
                    final AudioItem item6 = this.playlist.getItem(itemId);
                    if (item6 != null) {
                        if (this.cacheService != null) {
                            this.cacheService.deleteCachedFile(item6.uri);
                        }
                        else {
                            final Intent intent5 = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent5.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item6.uri);
                            this.startService(intent5);
                        }
                        break;
                    }
                    break;
                }
                break;
            }
        }
        return true;
    }
    
    /**
     * Builds the screen. It inflates the controls, wires the buttons, restores dialog and refresh
     * state from the bundle, and then either asks the playlist manager to load an expandable list
     * or builds a fixed list straight from resources.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio331038_activity_title);
        final ViewStub viewStub = (ViewStub)this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 (View.NO_ID) for the inflated id lets the inflated layout keep the id it
            // declares.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton)this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton)this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton)this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton)this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton)this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        // The layout must contain R.id.recycler; it is used without a null check here and later in
        // playTrackAt and the receivers.
        this.recyclerView = (RecyclerView)this.findViewById(R.id.recycler);
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.shareFallbackId == -1) {
            this.shareFallbackId = AppInfo.getAppId(this);
        }
        boolean b = false;
        if (bundle != null) {
            // b becomes true when the info dialog was showing or an info fetch was pending before
            // recreation.
            final boolean showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            b = showingTrackInfo;
            this.lastHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                b = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                this.setTrackTitle(this.statusText);
            }
            this.progressPending = bundle.getBoolean("StartProgressWhenActionReady");
            this.refreshNeeded = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh start, with no bundle, arms the one-time autoplay of track 0.
        this.reloadPending = bundle == null;
        // Work is started only when the manager is not already loading, so recreation during a
        // load does not send a second request.
        if (!Audio331038_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio331038_track_types, R.array.Audio331038_track_files);
            if (this.playlistExpandable) {
                this.refreshNeeded = true;
                long maxAgeMillisecs;
                // A maximum age of 0 instead of 86400000 ms (24 hours) is passed when track info
                // was showing or being fetched before recreation.
                if (this.showingTrackInfo || b) {
                    maxAgeMillisecs = 0L;
                }
                else {
                    maxAgeMillisecs = 86400000L;
                }
                this.loadPlaylistWithMaxAge(maxAgeMillisecs);
            }
            else {
                // A fixed list is built directly from the four resource arrays with the saved
                // modes and shown at once, without a round trip through the manager.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio331038/playlist_810944_633959_331038";
                final Playlist.PlaylistExpander builder = expander.withResources(this, R.array.Audio331038_track_files, R.array.Audio331038_track_titles, R.array.Audio331038_track_descriptions, R.array.Audio331038_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = this.getShuffleModeSetting();
                builder.repeatMode = this.getRepeatModeSetting();
                builder.className = this.getClass().getName();
                this.playlist = builder.build();
                this.refreshPlaylistView();
            }
        }
        else {
            // A load is already running. On a fresh start only the flags are set, and the spinner
            // is restarted if the manager is expanding.
            if (bundle == null) {
                this.refreshNeeded = (this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio331038_track_types, R.array.Audio331038_track_files));
            }
            if (Audio331038_PlaylistManager.isExpanding(this)) {
                this.startRefreshAnimation();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the hardware volume keys adjust media volume while
        // this screen is in front.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager)this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.lastRotation = defaultDisplay.getRotation();
        }
        // -1 tells applyToolbarTheme that no swatch colour is known yet, so the toolbar theme is
        // used; onToolbarSwatchReady applies the real colours later.
        this.applyToolbarTheme(-1);
    }
    
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            default: {
                return super.onCreateDialog(n);
            }
            case 2: {
                // The inflated view is kept in infoView, so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int which) {
                        // Closing the dialog by either route clears showingTrackInfo, so it is not
                        // shown again after recreation.
                        Audio331038.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio331038.this.showingTrackInfo = false;
                    }
                }).create();
            }
            case 3: {
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(this.getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        // Cancelling the progress dialog interrupts the fetch and removes the
                        // managed dialog, so a later request builds a new one.
                        if (Audio331038.this.trackInfoTask != null) {
                            Audio331038.this.trackInfoTask.cancel(true);
                            Audio331038.this.trackInfoTask = null;
                            Audio331038.this.pendingItem = null;
                            Audio331038.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        // Show-as-action value 2 (SHOW_AS_ACTION_ALWAYS) keeps share on the toolbar; when
        // shareMenuShown is false the item is removed altogether.
        if (this.shareMenuShown) {
            final MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(2);
                if (item != null) {
                    item.setShowAsAction(2);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        // The refresh item survives only for lists that need it. An animation requested before the
        // menu existed is started now that the item is available.
        if (this.refreshNeeded) {
            this.refreshMenuItem = menu.findItem(R.id.refresh);
            if (this.progressPending) {
                this.startRefreshAnimation();
            }
        }
        else {
            this.refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }
    
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)this.findViewById(R.id.contentAdLayout));
    }
    
    /**
     * Interrupts any info fetch and stops the blinker. Unbinding and unregistering are done in
     * onStop, so here only references are dropped.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.trackInfoTask != null) {
            this.trackInfoTask.cancel(true);
            this.trackInfoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }
    
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean b;
        switch (menuItem.getItemId()) {
            // This entry always shows the "no current track" toast.
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, 1).show();
                b = true;
                break;
            }
            case R.id.refresh: {
                // The scroll position is saved before the list is rebuilt, so refreshPlaylistView
                // can scroll back to it.
                this.savePlaybackPosition();
                this.expandPlaylist();
                getEventName();
                this.getActivityTitleForAnalytics();
                b = true;
                break;
            }
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.OFF, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    b = true;
                    break;
                }
                b = false;
                break;
            }
            case R.id.share: {
                String text = "";
                // With a track in the service, the now-playing text is wrapped in listening_to
                // unless it is the no_track string. A remote item's URI is then appended after a
                // space, so "Song" plus a remote URI becomes the listening_to text, a space, and
                // the URI.
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String currentTitle = this.audioService.getNowPlayingText();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(this.getString(R.string.no_track))) {
                        text = this.getString(R.string.listening_to, currentTitle);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    text = this.buildNowPlayingText(this.playlist.getCurrentItem());
                }
                String string;
                if (text.length() == 0) {
                    string = this.getString(R.string.listening_to, AppInfo.getAppName(this, this.shareFallbackId));
                }
                else {
                    string = text;
                }
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                b = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                // The shuffle entries return false after setting the mode, so the base class's
                // handler is consulted as well.
                b = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                b = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                b = true;
                break;
            }
            default: {
                b = false;
                break;
            }
        }
        if (!b) {
            if (super.onOptionsItemSelected(menuItem)) {
                return true;
            }
            return false;
        }
        return true;
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        // Saved on every pause, so the scroll position and state are stored before the screen can
        // be destroyed.
        this.savePlaybackPosition();
        // Cleared here and set again in onRetainCustomNonConfigurationInstance, so after a pause
        // it is true only when the instance is being kept across a configuration change.
        this.retainedInstance = false;
    }
    
    /**
     * Runs on every showDialog. Dialog 2 shows each info section only when its text is non-empty.
     * Dialog 3 starts the info fetch for pendingItem. Live streams use Downloader, assets use
     * AssetInfoTask, and everything else uses RemoteInfoTask. All three finish in showTrackInfo.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            // Needs both the flag and the view from onCreateDialog; otherwise the dialog keeps
            // whatever it showed last.
            if (this.showingTrackInfo && this.infoView != null) {
                final TextView textView = (TextView)this.infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    String trackHasNoTitle;
                    if (this.trackInfoTitle != null && this.trackInfoTitle.length() > 0) {
                        trackHasNoTitle = this.trackInfoTitle;
                    }
                    else {
                        // With no title known, the dialog shows the track_has_no_title text
                        // instead of an empty line.
                        trackHasNoTitle = this.getString(R.string.track_has_no_title);
                    }
                    textView.setText(trackHasNoTitle);
                }
                final View viewById = this.infoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.infoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView)this.infoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are switched together. GONE (8)
                // collapses the space an empty section would take, and VISIBLE (0) brings it back.
                if (this.trackInfoArtist != null && this.trackInfoArtist.length() > 0) {
                    if (viewById != null) {
                        viewById.setVisibility(0);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(0);
                    }
                    if (textView2 != null) {
                        textView2.setText(this.trackInfoArtist);
                        textView2.setVisibility(0);
                    }
                }
                else {
                    if (viewById != null) {
                        viewById.setVisibility(8);
                    }
                    if (viewById2 != null) {
                        viewById2.setVisibility(8);
                    }
                    if (textView2 != null) {
                        textView2.setVisibility(8);
                    }
                }
                final View viewById3 = this.infoView.findViewById(R.id.album_heading);
                final View viewById4 = this.infoView.findViewById(R.id.album_line);
                final TextView textView3 = (TextView)this.infoView.findViewById(R.id.album_text);
                if (this.trackInfoAlbum != null && this.trackInfoAlbum.length() > 0) {
                    if (viewById3 != null) {
                        viewById3.setVisibility(0);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(0);
                    }
                    if (textView3 != null) {
                        textView3.setText(this.trackInfoAlbum);
                        textView3.setVisibility(0);
                    }
                }
                else {
                    if (viewById3 != null) {
                        viewById3.setVisibility(8);
                    }
                    if (viewById4 != null) {
                        viewById4.setVisibility(8);
                    }
                    if (textView3 != null) {
                        textView3.setVisibility(8);
                    }
                }
                final View viewById5 = this.infoView.findViewById(R.id.year_heading);
                final View viewById6 = this.infoView.findViewById(R.id.year_line);
                final TextView textView4 = (TextView)this.infoView.findViewById(R.id.year_text);
                if (this.trackInfoYear != null && this.trackInfoYear.length() > 0) {
                    if (viewById5 != null) {
                        viewById5.setVisibility(0);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(0);
                    }
                    if (textView4 != null) {
                        textView4.setText(this.trackInfoYear);
                        textView4.setVisibility(0);
                    }
                }
                else {
                    if (viewById5 != null) {
                        viewById5.setVisibility(8);
                    }
                    if (viewById6 != null) {
                        viewById6.setVisibility(8);
                    }
                    if (textView4 != null) {
                        textView4.setVisibility(8);
                    }
                }
                final View viewById7 = this.infoView.findViewById(R.id.shoutcast_heading);
                final View viewById8 = this.infoView.findViewById(R.id.shoutcast_line);
                final TextView textView5 = (TextView)this.infoView.findViewById(R.id.shoutcast_text);
                if (this.trackInfoShoutcast != null && this.trackInfoShoutcast.length() > 0) {
                    if (viewById7 != null) {
                        viewById7.setVisibility(0);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(0);
                    }
                    if (textView5 != null) {
                        textView5.setText(this.trackInfoShoutcast);
                        textView5.setVisibility(0);
                    }
                }
                else {
                    if (viewById7 != null) {
                        viewById7.setVisibility(8);
                    }
                    if (viewById8 != null) {
                        viewById8.setVisibility(8);
                    }
                    if (textView5 != null) {
                        textView5.setVisibility(8);
                    }
                }
                final View viewById9 = this.infoView.findViewById(R.id.description_heading);
                final View viewById10 = this.infoView.findViewById(R.id.description_line);
                final TextView textView6 = (TextView)this.infoView.findViewById(R.id.description_text);
                if (this.trackInfoDescription != null && this.trackInfoDescription.length() > 0) {
                    if (viewById9 != null) {
                        viewById9.setVisibility(0);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(0);
                    }
                    if (textView6 != null) {
                        textView6.setText(this.trackInfoDescription);
                        textView6.setVisibility(0);
                        final ScrollView scrollView = (ScrollView)this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the dialog is laid out;
                            // scrolling before layout would have no content height to scroll into.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio331038.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                }
                else {
                    if (viewById9 != null) {
                        viewById9.setVisibility(8);
                    }
                    if (viewById10 != null) {
                        viewById10.setVisibility(8);
                    }
                    if (textView6 != null) {
                        textView6.setVisibility(8);
                    }
                }
                return;
            }
        }
        else if (n == 3) {
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A live stream is fetched only when its URI differs from lastHtml; otherwise
                    // the dialog opens at once with empty metadata.
                    if (this.isNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final Downloader streamTask = new Downloader(new Audio331038$16(this, pendingItem));
                        this.trackInfoTask = streamTask;
                        streamTask.execute(new String[] { pendingItem.uri });
                        return;
                    }
                    this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final Audio331038$17 infoListener = new Audio331038$17(this, pendingItem);
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetTask = new AssetInfoTask(infoListener);
                    this.trackInfoTask = assetTask;
                    try {
                        final String url = pendingItem.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Assets are opened under the playlist folder when one is set. For
                        // example, folder "sounds" and item "a.mp3" give "sounds/a.mp3"; an empty
                        // or missing folder uses the item path as it is.
                        final String path = folder != null && !"".equals(folder) ? folder + "/" + url : url;
                        // openFd throws IOException when the asset is missing or stored
                        // compressed, and the catch below handles both.
                        assetTask.execute(new AssetFileDescriptor[] { this.getAssets().openFd(path) });
                        return;
                    }
                    catch (final IOException ex) {
                        // On a failure to open the asset, the progress dialog is swapped for the
                        // item's own title and description, with the task and item cleared.
                        ex.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingItem = null;
                        if (this.uiHandler != null) {
                            this.uiHandler.post(new Audio331038$18(this, pendingItem));
                        }
                        return;
                    }
                }
                // Every other item, neither a live stream nor an asset, is looked up from its URI
                // by RemoteInfoTask.
                final RemoteInfoTask remoteTask = new RemoteInfoTask(infoListener);
                this.trackInfoTask = remoteTask;
                remoteTask.execute(new String[] { pendingItem.uri });
                return;
            }
            // No pending item, as after a restore where it was not saved, means there is nothing
            // to fetch. The progress dialog is removed so it does not stay up, and the failure is
            // told.
            if (this.uiHandler != null) {
                this.uiHandler.post(new Audio331038$19(this));
            }
        }
    }
    
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        // Ticks the submenu entry that matches the saved shuffle mode.
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem((this.getShuffleModeSetting() == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int itemId;
                // The repeat submenu tick follows the saved mode; OFF and any mode without its own
                // case tick repeat_mode_off.
                switch (this.getRepeatModeSetting()) {
                    default: {
                        itemId = R.id.repeat_mode_off;
                        break;
                    }
                    case ALL_TRACKS: {
                        itemId = R.id.repeat_mode_all;
                        break;
                    }
                    case ONE_TRACK: {
                        itemId = R.id.repeat_mode_single;
                        break;
                    }
                }
                final MenuItem item4 = subMenu2.findItem(itemId);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }
    
    /**
     * Continues the set-as-sound chain after the system prompt. Request codes 1, 2 and 3 match
     * checkStoragePermission, and a first grant result of 0 (PERMISSION_GRANTED) sets the
     * remembered track as ringtone (1), notification (2) or alarm (4).
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 1);
                    break;
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 2);
                    break;
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setTrackAsSound(this.pendingTrackIndex, 4);
                    break;
                }
                break;
            }
        }
        // The pending pair is cleared after every result, granted or not, so an old track index
        // cannot be reused by a later result.
        this.permissionRequest = -1;
        this.pendingTrackIndex = -1;
    }
    
    /**
     * Only expandable lists are re-synced on return. A status of EXPANDED triggers a fresh
     * expansion, SAVED a reload with a 24-hour maximum age, and any other status leaves the list
     * as it is.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus playlistStatus = Audio331038_PlaylistManager.readStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
            }
            else if (playlistStatus == PlaylistStatus.SAVED) {
                this.loadPlaylistWithMaxAge(86400000L);
            }
        }
    }
    
    @Override
    protected void onRestoreInstanceState(final Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the instance is being kept across a configuration change; onPause clears the
        // flag again.
        this.retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // The pending item is stored only when it exists, so after restore a missing key reads
        // back as null and onCreate does not treat it as a pending fetch.
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        // The scroll offset is read from the live view only while the dialog is showing; otherwise
        // no offset is saved and onCreate restores the default 0.
        if (this.showingTrackInfo && this.infoView != null) {
            final View scrollView = this.infoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                this.trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        // These keys must match those read in onCreate; renaming one on only one side silently
        // loses that value after recreation.
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressPending);
        bundle.putBoolean("NeedRefreshAction", this.refreshNeeded);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }
    
    /**
     * Binds to the playback service and registers the three receivers. Each step is guarded by its
     * flag or a null receiver, so a repeated onStart neither binds twice nor registers a receiver
     * twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindRequested) {
            this.bindRequested = true;
            final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            // Binding with flag 1 (BIND_AUTO_CREATE) creates the service if needed. A bind does
            // not deliver this intent to onStartCommand, so the START action and PLAYER_TYPE 0
            // reach the service only through the bind.
            this.bindService(intent, this.playbackConnection, 1);
        }
        if (this.audioReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.audioReceiver = new AudioServiceReceiver();
            if (this.audioReceiver != null) {
                this.registerReceiver(this.audioReceiver, intentFilter);
            }
        }
        if (this.ringtoneReceiver == null) {
            final IntentFilter intentFilter2 = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            intentFilter2.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            intentFilter2.addCategory("android.intent.category.DEFAULT");
            this.ringtoneReceiver = new SetRingtoneReceiver();
            if (this.ringtoneReceiver != null) {
                this.registerReceiver(this.ringtoneReceiver, intentFilter2);
            }
        }
        if (this.playlistReceiver == null) {
            final IntentFilter intentFilter3 = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Runs before the connection arrives, so with no service yet the seek bar is simply
        // disabled until onServiceConnected refreshes it.
        this.updateSeekBar();
    }
    
    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is already saving, so a
        // save is not queued twice.
        if (this.playlistExpandable && !Audio331038_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheSyncTask != null) {
            this.cacheSyncTask.cancel(true);
            this.cacheSyncTask = null;
        }
        // Unbinding clears both flags, so the next onStart binds again.
        if (this.serviceBound) {
            this.unbindService(this.playbackConnection);
            this.serviceBound = false;
            this.bindRequested = false;
        }
        // Each receiver is unregistered and nulled here, which is what lets onStart register a
        // fresh one next time.
        if (this.audioReceiver != null) {
            this.unregisterReceiver(this.audioReceiver);
            this.audioReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        // Cached views are dropped so they are looked up again after restart; a null titleView
        // also makes the next updateSeekBar refresh the title from the service.
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }
    
    /**
     * Receives the toolbar colours once they are known. A toolbar colour of -1 leaves the controls
     * background unchanged, and the second value goes to applyToolbarTheme, where -1 again means
     * "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout)this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(n);
    }
    
    @Override
    protected void onUserLeaveHint() {
    }
    
    @Override
    protected void setContentView() {
        // Supplies audio_main as this screen's layout.
        this.setContentView(R.layout.audio_main);
    }
    
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action);
            }
        }
    }
    
    /**
     * Reacts to the playlist manager's broadcasts: it adopts a loaded or expanded list, falls back
     * to expanding when loading failed, and stops the refresh animation on expansion results.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the local list is replaced: true when a service is bound and
                // either holds no list or holds one isSameAs the old local list. Such a service is
                // following this screen, so the new list is pushed to it further down.
                final boolean b = !(Audio331038.this.audioService == null || (Audio331038.this.audioService.getPlaylist() != null && !Audio331038.this.audioService.getPlaylist().isSameAs(Audio331038.this.playlist)));
                final Playlist.RepeatMode repeatModeSetting = Audio331038.this.getRepeatModeSetting();
                final Playlist.ShuffleMode shuffleModeSetting = Audio331038.this.getShuffleModeSetting();
                final Playlist currentPlaylist = Audio331038_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio331038.this.playlist = currentPlaylist;
                    // The loaded list's own modes are overwritten with the saved settings, so
                    // shuffle and repeat survive a reload.
                    Audio331038.this.playlist.repeatMode = repeatModeSetting;
                    Audio331038.this.playlist.shuffleMode = shuffleModeSetting;
                    Audio331038.this.syncServicePlaylist(Audio331038.this.playlist);
                    Audio331038.this.refreshPlaylistView();
                    Audio331038.this.updateModeIcons();
                    // After a load, the list is written back to the file at once, with the saved
                    // modes applied.
                    Audio331038.this.savePlaylist();
                    if (b) {
                        Audio331038.this.audioService.setPlaylist(Audio331038.this.playlist);
                        Audio331038.this.audioService.startPosition = 0;
                    }
                    Audio331038.this.updateSeekBar();
                    if (Audio331038.this.audioService != null && Audio331038.this.isPlaylistActive() && Audio331038.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio331038.this.startBlinking();
                    }
                }
                return;
            }
            // A failed load falls back to rebuilding the list from resources.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio331038.this.expandPlaylist();
                return;
            }
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final boolean b2 = !(Audio331038.this.audioService == null || (Audio331038.this.audioService.getPlaylist() != null && !Audio331038.this.audioService.getPlaylist().isSameAs(Audio331038.this.playlist)));
                final Playlist.RepeatMode repeatModeSetting2 = Audio331038.this.getRepeatModeSetting();
                final Playlist.ShuffleMode shuffleModeSetting2 = Audio331038.this.getShuffleModeSetting();
                final Playlist currentPlaylist2 = Audio331038_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio331038.this.playlist = currentPlaylist2;
                    Audio331038.this.playlist.repeatMode = repeatModeSetting2;
                    Audio331038.this.playlist.shuffleMode = shuffleModeSetting2;
                    Audio331038.this.syncServicePlaylist(Audio331038.this.playlist);
                    Audio331038.this.refreshPlaylistView();
                    Audio331038.this.updateModeIcons();
                    if (b2) {
                        Audio331038.this.audioService.setPlaylist(Audio331038.this.playlist);
                        Audio331038.this.audioService.startPosition = 0;
                    }
                }
                // The animation stops even when the manager has no current playlist, so the
                // spinner does not stay on.
                Audio331038.this.stopRefreshAnimation();
                return;
            }
            // PLAYLIST_SAVED needs no reaction. For ERROR, the STATUS extra must name a
            // PlaylistStatus constant or valueOf throws. Saving and loading errors are ignored,
            // and an expanding error stops the spinner.
            if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331038.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    final PlaylistStatus value = PlaylistStatus.valueOf(stringExtra);
                    if (value == PlaylistStatus.ERROR_SAVING || value == PlaylistStatus.ERROR_LOADING) {
                        return;
                    }
                    if (value == PlaylistStatus.ERROR_EXPANDING) {
                        Audio331038.this.stopRefreshAnimation();
                    }
                }
            }
        }
    }
    
    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
        }
    }
    
    /**
     * Applies playback broadcasts to the controls, but only while this list is active, so playback
     * of another list never changes this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio331038.this.isPlaylistActive()) {
                return;
            }
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on null
                // or an unknown name.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the new title and the pause button and resets progress to
                    // 0:00 before the track starts.
                    case Preparing: {
                        if (Audio331038.this.audioService != null) {
                            Audio331038.this.setTrackTitle(Audio331038.this.audioService.getNowPlayingText());
                        }
                        Audio331038.this.updatePlayPauseButtons(true);
                        Audio331038.this.stopBlinking();
                        if (Audio331038.this.seekBar != null) {
                            Audio331038.this.seekBar.setProgress(0);
                        }
                        Audio331038.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio331038.this.resetSeekBar();
                        Audio331038.this.updatePlayPauseButtons(false);
                        Audio331038.this.stopBlinking();
                        // On stop, the title is blanked unless it already shows the no_track text.
                        if (Audio331038.this.statusText != null && !Audio331038.this.statusText.equals(Audio331038.this.getString(R.string.no_track))) {
                            Audio331038.this.setTrackTitle("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio331038.this.updateSeekBar();
                        Audio331038.this.updatePlayPauseButtons(true);
                        Audio331038.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio331038.this.updatePlayPauseButtons(false);
                        Audio331038.this.startBlinking();
                        break;
                    }
                    default: {
                        break;
                    }
                }
                // Rows are redrawn after every state change, so the row highlighting follows the
                // service.
                final RecyclerView.Adapter adapter = Audio331038.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // Position updates move the bar and the elapsed text at once, so seeks from elsewhere
            // show up without waiting for the next progressUpdater tick.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio331038.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    Audio331038.this.seekBar.setProgress(intExtra);
                    Audio331038.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                }
                return;
            }
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String string = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track. While stopped, any other text clears the title,
                // unless the title already reads no_track.
                if (string == null || string.length() == 0) {
                    string = Audio331038.this.getString(R.string.no_track);
                }
                else if (Audio331038.this.audioService != null && Audio331038.this.audioService.getState() == AudioService.PlaybackState.Stopped && Audio331038.this.statusText != null && !Audio331038.this.statusText.equals(Audio331038.this.getString(R.string.no_track))) {
                    string = "";
                }
                Audio331038.this.setTrackTitle(string);
                return;
            }
            // TRACK_CHANGED is accepted but changes nothing here; an ERROR message replaces the
            // title text.
            if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {
                if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                    final String stringExtra2 = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                    if (stringExtra2 != null) {
                        Audio331038.this.setTrackTitle(stringExtra2);
                    }
                }
            }
        }
    }
    
    /**
     * Reconciles the cache service's records with the playlist in the background and reports
     * through its Boolean result whether any record changed. The activity field must be set before
     * execute, because doInBackground reads it without a null check.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio331038 activity;
        
        @Override
        protected final Object doInBackground(final Object... array) {
            final Playlist playlist = this.activity.playlist;
            boolean changed = false;
            if (playlist != null && this.activity.cacheService != null) {
                // The cached flag survives only when CacheSettings.isCacheEnabled is true and the
                // file still exists. For example, a record marked cached whose file was deleted is
                // unmarked.
                final boolean removalEnabled = CacheSettings.isCacheEnabled();
                final boolean preloadEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When this list is not the service's, the item to match is AudioItem.empty(),
                    // so no real track counts as the one playing.
                    final AudioItem currentItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String url = item.uri;
                            final boolean sameTrack = item.isSameAs(currentItem);
                            if (this.activity.cacheService.isKnown(url)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(url);
                                if (cacheItem.cached && !(removalEnabled && this.activity.isCachedFileAvailable(url))) {
                                    this.activity.cacheService.setCached(url, false);
                                    changed = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, a QUEUED cacheable non-live item is
                                // downloaded without autoplay. Otherwise, a PLAYING or STREAMING
                                // record that is not this active list's current track is set to
                                // STOPPED.
                                if (preloadEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameTrack)) {
                                    this.activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record mirrors the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused. A stopped service skips the
                            // update through continue.
                            if (sameAs && sameTrack) {
                                AudioCacheService cacheService;
                                CacheItem.CacheState status;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheService = this.activity.cacheService;
                                        status = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        cacheService = this.activity.cacheService;
                                        status = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheService = this.activity.cacheService;
                                    status = CacheItem.CacheState.PAUSED;
                                }
                                cacheService.setStatus(url, status);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without a service, only the cached-flag check runs, since no track can be
                    // current.
                    final int size2 = this.activity.playlist.size();
                    changed = false;
                    for (int j = 0; j < size2 && !this.isCancelled(); j++) {
                        final AudioItem item3 = this.activity.playlist.getItem(j);
                        if (item3 != null) {
                            final String url2 = item3.uri;
                            if (this.activity.cacheService.isKnown(url2) && this.activity.cacheService.getItem(url2).cached && !(removalEnabled && this.activity.isCachedFileAvailable(url2))) {
                                this.activity.cacheService.setCached(url2, false);
                                changed = true;
                            }
                        }
                    }
                }
            }
            else if (this.activity.playlist != null) {
                final AudioCacheService cacheService2 = this.activity.cacheService;
            }
            return new Boolean(changed);
        }
        
        @Override
        protected final void onCancelled() {
        }
        
        /**
         * The rows are redrawn only when the pass changed something and was not cancelled; onStop
         * cancels a running task and drops it.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean changed = (Boolean)o;
            if (!this.isCancelled() && changed && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
