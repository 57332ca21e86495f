/*
 * Shows a playlist of audio tracks with playback controls and drives playback through a bound
 * AudioService, keeping the service's playlist in step with the one shown here. The playlist comes
 * either straight from string-array resources or from the Audio331043_PlaylistManager service.
 * That service answers LOAD and EXPAND requests with broadcasts, which PlaylistManagerReceiver
 * turns into a new playlist, a list refresh and a service sync. onStart binds the player service
 * and registers three receivers, and onStop unbinds and unregisters them, so service-driven UI
 * updates happen only between those two calls. Shuffle and repeat modes persist in a named
 * SharedPreferences file. Track context-menu actions set ringtones after storage and
 * write-settings permission checks, download or delete cached copies, or open a track-info dialog
 * filled by background lookups.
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
 * The activity is its own click listener for the control buttons and its own item-click and
 * context-menu listener for PlaylistAdapter, which is why refreshList passes this three times when
 * it builds the adapter.
 */
public class Audio331043 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Request code for the system write-settings screen; onActivityResult matches it to resume a
     * pending set-as request once the user returns.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static boolean flagEnabled = true;
    /**
     * Static, so one helper is shared by every instance of this activity; isParentReachable asks
     * it about the "material" parent.
     */
    private static AndromoActivity.NavigationHelper activityHelper = new AndromoActivity.NavigationHelper();
    /**
     * Holds the last toolbar swatch colour other than -1, which is also painted onto the
     * music_controls background.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTitleText, kept even when the title view is missing so it can be
     * saved under "StatusText" and restored in onCreate; the receivers compare it with the
     * no_track string.
     */
    private String statusText;
    /**
     * Set in playerConnection from the binder, so it stays null until the first connection and is
     * cleared again in onDestroy; almost every caller checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver statusReceiver;
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and dropped in onStop so a background pass does not outlive the visible screen.
     */
    private Audio331043.CacheSyncTask cacheTask;
    /**
     * Inflated once by onCreateDialog for dialog 2; onPrepareDialog fills its views and
     * onSaveInstanceState reads its scroll position.
     */
    private View infoView;
    /**
     * Vertical scroll offset of the info dialog's scroll view. It is captured on save, reapplied
     * by a posted scrollTo in onPrepareDialog, and reset to 0 whenever fresh info is shown.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the text of the info dialog, written by fillTrackInfo and carried
     * across recreation in the bundle; a null or empty one hides its heading, rule line and text
     * view.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being looked up. It is set before showDialog(3), cleared when the lookup
     * finishes or is cancelled, and saved as "GettingTrackInfo" so a recreated activity restarts
     * the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running info lookup; it is cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask infoTask;
    /**
     * hasNewHtml compares a stream uri with this value on the UI thread, and a match skips the
     * stream download; volatile makes a write from another thread visible there.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources describe a playlist that Audio331043_PlaylistManager must load
     * or expand. onCreate decides it with Playlist.isExpandable, and onRestart and onStop act only
     * when it is set.
     */
    private boolean playlistExpandable;
    private boolean refreshOnConnect;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared in onPause, so it is true only
     * between a configuration-change retain and the next pause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Refresh menu item whose action view is expanded to show progress; it stays null until
     * onCreateOptionsMenu keeps the refresh entry.
     */
    private MenuItem refreshItem;
    /**
     * Remembers that progress was requested before the menu existed, so onCreateOptionsMenu can
     * replay it; it is also saved in the bundle.
     */
    private boolean progressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps or removes the refresh entry; it is set only when
     * the playlist is expandable.
     */
    private boolean needRefreshAction;
    /**
     * True while the info dialog is open and cleared by its OK button or cancel. When restored
     * true, onCreate loads the playlist with a zero max age instead of a day.
     */
    boolean showingTrackInfo;
    /**
     * Playlist currently shown. PlaylistManagerReceiver replaces it, and it may be the very object
     * held by the service after playerConnection adopts the service's copy.
     */
    private Playlist playlist;
    private PlaylistLoadTask cacheTracker;
    /**
     * View references are looked up lazily. onStop nulls seekBar and titleView so they are looked
     * up again after a restart, and playTrack nulls titleView so updateSeekBar re-reads the
     * now-playing text.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 means unset; onCreate fills it from AppInfo.getAppId, and the share text passes it to
     * AppInfo.getAppName.
     */
    int themeColor = -1;
    /**
     * -1 in either field means no set-as request is waiting. Both are set before a permission
     * prompt, survive the prompt or the settings screen, and are reset once the result is handled
     * or refused.
     */
    private int pendingRequestCode = -1;
    private int pendingItemIndex = -1;
    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast is created on first use and reused; showToast changes its text and shows it again.
     */
    private Toast toast = null;
    /**
     * Keep their initial value until applyToolbarTheme derives them; accent tints the controls and
     * inactive tints the shuffle and repeat indicators when off.
     */
    private int accentColor = -536870913;
    private int inactiveColor = -536870913;
    /**
     * serviceBound is set by onServiceConnected. bindPending is set as soon as bindService is
     * issued, so onStart does not bind a second time while a connection is in flight; onStop
     * resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * The allow flags decide which set-as and share entries the context menu offers, and
     * onContextItemSelected checks them again before acting.
     */
    private boolean allowRingtone = true;
    private boolean allowNotificationSound = true;
    private boolean allowAlarmSound = true;
    private boolean allowShare = false;
    /**
     * Keeps the share entry in the options menu as an always-shown icon; when false the entry is
     * removed.
     */
    private boolean shareOnMenu = false;
    /**
     * Toggled by the blinker on each tick to alternate the current-time view between shown and
     * hidden.
     */
    private boolean timeVisible = false;
    /**
     * Created while the activity is constructed, so posted runnables run on the main thread;
     * lookup results reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Rotation of the default display at creation, left at -1 when no display is returned.
     */
    private int rotation = -1;
    /**
     * On connect, stores the service, refreshes the seek bar, and reconciles playlists: it adopts
     * the service's matching playlist, or gives the service this one when the service holds none.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            // The service object is taken from the binder's serviceReference, so this cast needs
            // the service to run in this process and return a ServiceBinder.
            Audio331043.this.audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
            Audio331043.this.serviceBound = true;
            // Runs after audioService is assigned, because updateSeekBar reads the service for
            // duration, position and title.
            Audio331043.this.updateSeekBar();
            Audio331043.isDebugEnabled();
            // A service that is already paused when the screen connects starts the current-time
            // blinking straight away.
            if (Audio331043.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                Audio331043.this.startBlinking();
            }
            if (Audio331043.this.playlist != null && Audio331043.this.audioService != null) {
                final Playlist playlist = Audio331043.this.audioService.getPlaylist();
                // A different non-empty service playlist leaves both sides alone, so playback
                // started from another playlist keeps running; only an empty or missing service
                // playlist is replaced.
                if (playlist != null && playlist.size() != 0) {
                    // On a match the activity switches to the service's own instance, so list rows
                    // and service share one current index and state; the adapter is pointed at it
                    // too.
                    if (Audio331043.this.playlist.isSameAs(playlist)) {
                        Audio331043.this.playlist = playlist;
                        Audio331043.this.audioService.startPosition = 0;
                        Audio331043.this.audioService.setAutoPlay(Audio331043.isAutoPlayEnabled());
                        Audio331043.isAutoPlayEnabled();
                        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) Audio331043.this.recyclerView.getAdapter();
                        if (playlistAdapter != null) {
                            playlistAdapter.setPlaylist(playlist);
                        }
                    }
                } else {
                    // The service has nothing to play, so it takes this screen's playlist with
                    // auto-play off.
                    Audio331043.this.audioService.setPlaylist(Audio331043.this.playlist);
                    Audio331043.this.audioService.startPosition = 0;
                    Audio331043.this.audioService.setAutoPlay(Audio331043.isAutoPlayEnabled());
                }
                Audio331043.isAutoPlayEnabled();
                // refreshOnConnect is true only after a fresh creation, not a restore. It
                // auto-starts track 0 once, under the same rule as refreshList, and is then
                // cleared, so later reconnects do not restart playback.
                if (Audio331043.this.refreshOnConnect) {
                    final boolean sameAs = Audio331043.this.playlist.isSameAs(Audio331043.this.audioService.getPlaylist());
                    if (Audio331043.this.audioService.isStopped() || (Audio331043.this.audioService.isPaused() && !sameAs)) {
                        Audio331043.this.playTrack(0);
                    }
                    Audio331043.this.refreshOnConnect = false;
                }
            }
            // Indicators come from the saved preferences, not from either playlist.
            Audio331043.this.updateModeIndicators();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            // Only the bound flag is cleared here; onStart checks it to decide whether to bind
            // again.
            Audio331043.this.serviceBound = false;
        }
    };
    /**
     * On connect, stores the cache service and queues a save under this screen's cache file name;
     * on disconnect, clears the bound flag and the cacheTracker field.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            Audio331043.this.cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
            Audio331043.this.cacheBound = true;
            Audio331043.this.cacheService.queueSave("Audio331043_cache.dat");
            Audio331043.isAutoPlayEnabled();
        }

        @Override
        public final void onServiceDisconnected(final ComponentName componentName) {
            Audio331043.this.cacheBound = false;
            Audio331043.this.cacheTracker = null;
            Audio331043.isAutoPlayEnabled();
        }
    };
    // Blinks the current time while playback is paused.
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (Audio331043.this.currentTimeView != null) {
                // View visibility 0 is VISIBLE and 4 is INVISIBLE, which keeps the text's layout
                // space, so the row does not jump while blinking; stopBlinking forces it back to
                // visible.
                Audio331043.this.currentTimeView.setVisibility(Audio331043.this.timeVisible ? 0 : 4);
                Audio331043.this.timeVisible = !Audio331043.this.timeVisible;
            }
        }
    });
    /**
     * Updates the seek bar and current time once, then reposts itself after 1000 ms only while the
     * service is playing, so it stops on its own after a pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (Audio331043.this.audioService != null) {
                if (Audio331043.this.seekBar != null) {
                    // A position of -1 means the service has none; the text then reads "0:00".
                    final int position = Audio331043.this.audioService.getPosition();
                    if (position != -1) {
                        Audio331043.this.seekBar.setProgress(position);
                        Audio331043.this.setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        Audio331043.this.seekBar.setProgress(position);
                        Audio331043.this.setCurrentTimeText("0:00");
                    }
                    if (Audio331043.this.audioService.isPlaying()) {
                        Audio331043.this.seekBar.postDelayed(Audio331043.this.progressUpdater, 1000L);
                    }
                    return;
                }
                Audio331043.isDebugEnabled();
            }
        }
    };

    /**
     * Each of these helpers returns a fixed value, and the calls in this class discard the result,
     * so they do not change the flow.
     */
    private static boolean isPlaybackTrackingEnabled() {
        return true;
    }

    private static boolean isDebugEnabled() {
        return false;
    }

    private static boolean isNowPlayingTrackingEnabled() {
        return true;
    }

    /**
     * Fixed at false, so every setAutoPlay(isAutoPlayEnabled()) call turns play-on-load off.
     */
    private static boolean isAutoPlayEnabled() {
        return false;
    }

    /**
     * Title and type for analytics come from the activity's title string and the fixed label
     * "Audio".
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        return this.getString(R.string.Audio331043_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Parent activity class names are read from the activity_000_classes string-array resource.
     */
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
        return Audio331043.activityHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Builds share text wrapped in the listening_to string. With title "Song", artist "A", no
     * album and year "1999" it yields "Song (A, 1999)". With album "B" and no artist or year it
     * yields "Song (B)". A remote item adds a space and its uri, an item with no title falls back
     * to its uri, and a null item or one with neither gives an empty argument.
     */
    private String describeItem(final AudioItem audioItem) {
        String s = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                // The parenthesised part is added only when at least one of artist, album or year
                // is non-empty, so a bare title is left unchanged.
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
                    } else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    } else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                s = audioItem.isRemote() ? (title.length() > 0 ? title + " " : title) + audioItem.uri : title;
            } else {
                final String uri = audioItem.uri;
                if (uri != null && uri.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }
        return this.getString(R.string.listening_to, s);
    }

    /**
     * Continues a set-as request once external-storage write permission is settled. A missing
     * permission either shows a rationale dialog or asks directly, using the pending code as the
     * request code so onRequestPermissionsResult can map it back.
     */
    private void setAsWithPermission(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        // A check result of 0 is PERMISSION_GRANTED, so this branch runs only when the permission
        // is missing.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != 0) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                this.showConfirmDialog(this.getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        // -2 is the negative button and -1 the positive one; any other answer,
                        // like a cancel, drops the pending request.
                        switch (n) {
                            case -2: {
                                Audio331043.this.pendingRequestCode = -1;
                                Audio331043.this.pendingItemIndex = -1;
                                return;
                            }
                            case -1: {
                                ActivityCompat.requestPermissions(Audio331043.this, new String[]{
                                        "android.permission.WRITE_EXTERNAL_STORAGE"
                                }, Audio331043.this.pendingRequestCode);
                                return;
                            }
                            default: {
                                Audio331043.this.pendingRequestCode = -1;
                                Audio331043.this.pendingItemIndex = -1;
                                return;
                            }
                        }
                    }
                },
                        new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio331043.this.pendingRequestCode = -1;
                        Audio331043.this.pendingItemIndex = -1;
                    }
                });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{
                    "android.permission.WRITE_EXTERNAL_STORAGE"
            }, pendingRequestCode);
            return;
        }
        // Request codes map to ringtone types: 1 to 1, 2 to 2, and 3 to 4, which getTypeLabel
        // names as the alarm sound. Any other code does nothing.
        switch (pendingRequestCode) {
            case 1: {
                this.setTrackAs(pendingItemIndex, 1);
                break;
            }
            case 2: {
                this.setTrackAs(pendingItemIndex, 2);
                break;
            }
            case 3: {
                this.setTrackAs(pendingItemIndex, 4);
                break;
            }
            default:
                break;
        }
        // Runs after the synchronous path only; the asynchronous paths clear the pending fields in
        // their own callbacks.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Asks the playlist manager service to load the saved JSON playlist with the given maximum age
     * in milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast.
     */
    private void startPlaylistLoad(final long n) {
        final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.action.LOAD", null, this, Audio331043_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331043_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", n);
        this.startService(intent);
    }

    /**
     * TrackMetadata.empty() is compared by reference. The title gets the stream's title after two
     * line separators, for example "Radio" + sep + sep + "Song". A non-zero status reads as
     * online.
     */
    private void fillTrackInfo(final AudioItem audioItem, final TrackMetadata streamInfo) {
        String shoutcast;
        if (streamInfo != null && streamInfo != TrackMetadata.empty()) {
            // The platform line separator joins both the title parts and the status lines.
            final String separator = System.getProperty("line.separator");
            this.trackInfoTitle = streamInfo.getSongTitle().length() > 0
                    ? audioItem.title + separator + separator + streamInfo.getSongTitle() : audioItem.title;
            shoutcast = new StringBuilder()
                    .append(this.getString(streamInfo.status != 0
                    ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(this.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(streamInfo.currentListeners), Integer.valueOf(streamInfo.uniqueListeners))).append(separator)
                    .append(this.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(streamInfo.peakListeners))).append(separator)
                    .append(this.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(streamInfo.maxListeners))).append(separator)
                    .append(this.getString(R.string.metadata_bitrate,
                    Integer.valueOf(streamInfo.bitrate))).toString();
        } else {
            this.trackInfoTitle = audioItem.title;
            shoutcast = "";
        }
        this.trackInfoShoutcast = shoutcast;
        // Artist, album and year are always blanked, so those sections of the info dialog stay
        // hidden whatever the metadata held.
        this.trackInfoArtist = "";
        this.trackInfoAlbum = "";
        this.trackInfoYear = "";
        this.trackInfoDescription = audioItem.description;
    }

    /**
     * Clears the lookup fields at once, then posts the dialog work to the handler so it runs on
     * the main thread even when called from a background callback. It removes progress dialog 3,
     * fills the fields, resets the scroll and shows dialog 2.
     */
    private void showTrackInfo(final AudioItem audioItem, final TrackMetadata streamInfo) {
        this.infoTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public final void run() {
                    // removeDialog drops the cached progress dialog, so the next showDialog(3)
                    // builds a fresh one and onPrepareDialog starts a new lookup.
                    Audio331043.this.removeDialog(3);
                    Audio331043.this.fillTrackInfo(audioItem, streamInfo);
                    Audio331043.this.trackInfoScrollY = 0;
                    Audio331043.this.showingTrackInfo = true;
                    Audio331043.this.showDialog(2);
                    Audio331043.this.hasNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (Audio331043$16 to $18) take on this screen:
     * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets the
     * finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    void handleTrackMetadata(final AudioItem audioItem, final TrackMetadata streamInfo) {
        this.showTrackInfo(audioItem, streamInfo);
    }

    void resetTrackInfo() {
        this.infoTask = null;
        this.pendingItem = null;
    }

    void scrollTrackInfoToTop() {
        this.trackInfoScrollY = 0;
    }

    /**
     * SHUFFLE keeps whatever drawable is set and tints it with the accent colour; SEQUENTIAL
     * resets the icon and uses the inactive colour.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode playlistShuffleMode) {
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton != null) {
            int color;
            switch (playlistShuffleMode) {
                case SEQUENTIAL:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = this.inactiveColor;
                    break;
                case SHUFFLE:
                    color = this.accentColor;
                    break;
                default:
                    imageButton.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageButton.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Sets the mode on the local playlist, shuffling it for SHUFFLE, then on the service's
     * playlist. It stores the mode name under "PLAYLIST_MODE" and shows the message when one is
     * given.
     */
    private void applyShuffleMode(final Playlist.ShuffleMode shuffleMode, final String s) {
        if (this.playlist != null) {
            this.playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                this.playlist.shuffle();
            }
        }
        Playlist playlist = null;
        if (this.audioService != null) {
            playlist = this.audioService.getPlaylist();
        }
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            // The service playlist is reshuffled only when its order differs from the local one or
            // there is no local playlist, so an adopted shared instance that was just shuffled
            // above is not shuffled a second time.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && ((this.playlist != null) ? (!playlist.hasSameOrder(this.playlist)) : true)) {
                playlist.shuffle();
            }
        }
        this.updateShuffleIndicator(shuffleMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("PLAYLIST_MODE", shuffleMode.name());
                // commit writes synchronously, so getSavedShuffleMode right after this call
                // already sees the new mode.
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one icon; OFF and ALL_TRACKS use the plain repeat icon with
     * the inactive and accent colours respectively.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode repeatMode) {
        final ImageView imageView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = this.inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = this.accentColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = this.accentColor;
                    break;
                default:
                    imageView.setImageDrawable(this.getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator, stores the
     * name under "REPEAT_MODE" and shows the optional message.
     */
    private void applyRepeatMode(final Playlist.RepeatMode repeatMode, final String s) {
        if (this.audioService != null) {
            this.audioService.setRepeatMode(repeatMode);
        }
        if (this.playlist != null) {
            this.playlist.repeatMode = repeatMode;
        }
        this.updateRepeatIndicator(repeatMode);
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString("REPEAT_MODE", repeatMode.name());
                edit.commit();
            }
        }
        if (s != null && s.length() > 0) {
            this.showToast(s);
        }
    }

    /**
     * One listener serves both buttons, so callers tell them apart by the button argument, -1 for
     * OK and -2 for Cancel; dismissing by back runs the cancel listener instead.
     */
    private void showConfirmDialog(final String s, final DialogInterface.OnClickListener onClickListener, final DialogInterface.OnCancelListener onCancelListener) {
        new AlertDialog.Builder(this).setMessage(s).setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
    }

    /**
     * Pause is shown only when the caller reports playing and the service is playing this
     * playlist; otherwise play is shown. Visibility 8 is GONE, so the two buttons take turns in
     * one slot.
     */
    private void updatePlayPauseButtons(final boolean b) {
        final boolean b2 = b && this.isPlayingThisPlaylist();
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            if (b2) {
                this.playButton.setVisibility(8);
            } else {
                this.playButton.setVisibility(0);
            }
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            if (b2) {
                this.pauseButton.setVisibility(0);
            } else {
                this.pauseButton.setVisibility(8);
            }
        }
    }

    /**
     * Needs the cache service to turn a uri into a local path; with no service or an empty uri the
     * answer is false.
     */
    private boolean isCachedFileAvailable(final String uri) {
        return this.cacheService != null && uri != null && uri.length() > 0 && new File(this.cacheService.getPath(uri)).exists();
    }

    /**
     * False for a null uri or one equal to lastBadHtml; any other uri is treated as worth
     * fetching.
     */
    private boolean hasNewHtml(final String s) {
        return s != null && !s.equals(this.lastBadHtml);
    }

    /**
     * Stores the request, then asks the user. OK opens the system write-settings screen for this
     * package, and onActivityResult picks the request up again with REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int pendingRequestCode, final int pendingItemIndex) {
        this.pendingRequestCode = pendingRequestCode;
        this.pendingItemIndex = pendingItemIndex;
        this.showConfirmDialog(this.getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(final DialogInterface dialogInterface, final int n) {
                switch (n) {
                    case -2: {
                        Audio331043.this.pendingRequestCode = -1;
                        Audio331043.this.pendingItemIndex = -1;
                        return;
                    }
                    case -1: {
                        final Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                        Audio331043.this.startActivityForResult(intent, Audio331043.REQUEST_WRITE_SETTINGS);
                        return;
                    }
                    default: {
                        Audio331043.this.pendingRequestCode = -1;
                        Audio331043.this.pendingItemIndex = -1;
                        return;
                    }
                }
            }
        },
                new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(final DialogInterface dialogInterface) {
                Audio331043.this.pendingRequestCode = -1;
                Audio331043.this.pendingItemIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track where possible.
    private void syncServicePlaylist(final Playlist newPlaylist) {
        if (this.audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = this.audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // When the service already holds the screen's current playlist by isEqualTo, the
                // index search is skipped. Otherwise the new list must be the same playlist by
                // isSameAs, or the service is left untouched.
                if (!servicePlaylist.isEqualTo((Object) this.playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service playlist's index is trusted only when it points at the item the
                    // service is actually playing. Otherwise the playing item is searched in the
                    // new list, first as an item and then by uri. For example, with index -1 and
                    // the playing item found at position 5 of the new list, the new list's current
                    // index becomes 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), this.audioService.getCurrentItem())) {
                        final AudioItem currentItem = this.audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the service's playback state so the adapter can mark the playing row.
                newPlaylist.playbackState = this.audioService.getState();
            }
            // Runs also when the service had no playlist at all, giving it the new one.
            this.audioService.setPlaylist(newPlaylist);
            this.audioService.startPosition = 0;
        }
    }

    /**
     * Null or empty text is ignored without showing anything.
     */
    private void showToast(final String s) {
        if (s != null && s.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", 0);
            }
            if (this.toast != null) {
                this.toast.setText(s);
                this.toast.show();
            }
        }
    }

    /**
     * -1 asks for the colour to be derived from the toolbar theme's text colour; if that theme
     * attribute is missing, accentColor keeps its previous value. Inactive starts equal to accent
     * and is then derived from it, so accent must be settled first.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeResId));
                this.accentColor = color;
            }
        } else {
            this.accentColor = color;
        }
        this.inactiveColor = this.accentColor;
        final int themeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            this.inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeResId), this.accentColor);
        }
        // Play, pause, prev, next, title and both time views take the accent colour; the shuffle
        // and repeat indicators start inactive until updateModeIndicators tints them.
        final ImageView playView = (ImageView) this.findViewById(R.id.play);
        if (playView != null) {
            playView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseView = (ImageView) this.findViewById(R.id.pause);
        if (pauseView != null) {
            pauseView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView trackTitleView = (TextView) this.findViewById(R.id.track_title);
        if (trackTitleView != null) {
            trackTitleView.setTextColor(this.accentColor);
        }
        final TextView timeCurrentView = (TextView) this.findViewById(R.id.time_current);
        if (timeCurrentView != null) {
            timeCurrentView.setTextColor(this.accentColor);
        }
        final ImageView prevView = (ImageView) this.findViewById(R.id.prev);
        if (prevView != null) {
            prevView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextView = (ImageView) this.findViewById(R.id.next);
        if (nextView != null) {
            nextView.setColorFilter(this.accentColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleView = (ImageView) this.findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            shuffleView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatView = (ImageView) this.findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            repeatView.setColorFilter(this.inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView timeTotalView = (TextView) this.findViewById(R.id.time_total);
        if (timeTotalView != null) {
            timeTotalView.setTextColor(this.accentColor);
        }
    }

    /**
     * Checks in order: external storage mounted, a playlist present, a valid index, not a live
     * stream, and telephony when the type is 1. The first failing check shows its own toast, and
     * only when all pass is SetRingtoneService started with the item, folder and type.
     */
    private void setTrackAs(final int n, final int n2) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (this.playlist != null) {
                AudioItem item;
                if (this.playlist.isValidIndex(n)) {
                    item = this.playlist.getItem(n);
                } else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, this.getString(R.string.unable_to_set_live_stream, this.getTypeLabel(n2)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    // Type 1 is the ringtone; notification and alarm sounds are still allowed on
                    // devices without a phone.
                    if (!this.hasTelephony() && n2 == 1) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", n2);
                    this.startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, this.getString(R.string.unable_to_set_no_external_storage, this.getTypeLabel(n2)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTimeText(final String text) {
        if (this.totalTimeView == null) {
            this.totalTimeView = (TextView) this.findViewById(R.id.time_total);
        }
        if (this.totalTimeView != null) {
            this.totalTimeView.setText(text);
        }
    }

    /**
     * Moves the local current index, then only when the adapter has an item there and the service
     * exists, hands the playlist to the service with auto-play off and starts it with the play
     * action and the track index.
     */
    private void playTrack(final int currentIndex) {
        if (this.playlist != null) {
            this.playlist.setCurrentIndex(currentIndex);
        }
        final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
        if ((playlistAdapter != null ? (AudioItem) playlistAdapter.getItem(currentIndex) : null) != null && this.audioService != null) {
            this.audioService.setPlaylist(this.playlist);
            this.audioService.startPosition = 0;
            this.audioService.setAutoPlay(false);
            // startService is used as well as binding, so the service keeps running after this
            // screen unbinds in onStop.
            final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", currentIndex);
            this.startService(intent);
            // Forces updateSeekBar to fetch the now-playing text again for the new track.
            this.titleView = null;
            // Without a connection, it binds and returns; onServiceConnected then calls
            // updateSeekBar. The seek bar is updated directly only when already bound.
            if (!this.serviceBound) {
                this.bindPending = true;
                this.bindService(intent, this.playerConnection, 1);
                return;
            }
            this.updateSeekBar();
        }
    }

    private void setCurrentTimeText(final String text) {
        if (this.currentTimeView == null) {
            this.currentTimeView = (TextView) this.findViewById(R.id.time_current);
        }
        if (this.currentTimeView != null) {
            this.currentTimeView.setText(text);
        }
    }

    /**
     * Returns "audio_event": "Audio" lower-cased plus the suffix; callers discard it.
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only 1, 2 and 4 and throws IllegalArgumentException for anything else; the set-as
     * paths here pass only those three values.
     */
    private String getTypeLabel(final int n) {
        int labelId;
        if (n != 4) {
            switch (n) {
                case 1:
                    labelId = R.string.ringtone;
                    break;
                case 2:
                    labelId = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + n);
            }
        } else {
            labelId = R.string.alarm_sound;
        }
        return this.getString(labelId);
    }

    /**
     * Stores the text before touching the view, so it is saved even when the title view is not
     * inflated.
     */
    private void setTitleText(final String statusText) {
        this.statusText = statusText;
        if (this.titleView == null) {
            this.titleView = (TextView) this.findViewById(R.id.track_title);
        }
        if (this.titleView != null) {
            this.titleView.setText(statusText);
        }
    }

    /**
     * Describes the playlist freshly with the saved modes and this class name, and parks it in the
     * manager's static holder. It then sends EXPAND with the resource array ids and the
     * save-after-expanding flag, and starts the refresh progress; the answer arrives as
     * PLAYLIST_EXPANDED or ERROR.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.action.EXPAND", null, this.getApplicationContext(), Audio331043_PlaylistManager.class);
        final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = "Audio331043/playlist_810944_633959_331043";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = this.getSavedShuffleMode();
        playlistExpander.repeatMode = this.getSavedRepeatMode();
        playlistExpander.className = this.getClass().getName();
        // The playlist travels through this static setter rather than in the intent, so it is set
        // before the service is started.
        Audio331043_PlaylistManager.setCurrentPlaylist(playlistExpander.build());
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331043_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331043_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331043_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331043_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331043_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        this.startService(intent);
        this.updateRefreshMenu();
    }

    /**
     * Creates the adapter on first call and afterwards only swaps its playlist, then scrolls to
     * the list position saved by savePlaylistState. It also applies the one-time auto-start rule
     * tied to refreshOnConnect.
     */
    private void refreshList() {
        if (this.recyclerView == null) {
            return;
        }
        if (this.recyclerView.getAdapter() == null) {
            this.recyclerView.setAdapter(new PlaylistAdapter(this, this, this, this.playlist, R.layout.audio_list_row_audio331043));
        } else {
            final PlaylistAdapter playlistAdapter = (PlaylistAdapter) this.recyclerView.getAdapter();
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(this.playlist);
            }
        }
        // getPreferences(0) is this activity's private preferences file, separate from getPrefs,
        // and holds only the list position and playback snapshot.
        final SharedPreferences preferences = this.getPreferences(0);
        if (preferences != null) {
            final int listIndex = preferences.getInt("listIndex", 0);
            if (this.layoutManager != null) {
                this.layoutManager.scrollToPosition(listIndex);
            }
        }
        if (this.refreshOnConnect && this.playlist != null && this.audioService != null) {
            final boolean sameAs = this.playlist.isSameAs(this.audioService.getPlaylist());
            if (this.audioService.isStopped() || (this.audioService.isPaused() && !sameAs)) {
                this.playTrack(0);
            }
            this.refreshOnConnect = false;
        }
    }

    /**
     * Named file shared by the shuffle and repeat settings; getPreferences(0) is used for list
     * position instead.
     */
    private SharedPreferences getPrefs() {
        return this.getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", 0);
    }

    /**
     * The REPEAT_MODE key defaults to OFF. valueOf either returns a constant or throws for an
     * unknown stored name, so the fallback chain below runs only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode getSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else if (this.audioService != null) {
                repeatMode = this.audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same scheme as getSavedRepeatMode, using the PLAYLIST_MODE key and SEQUENTIAL as the
     * default.
     */
    private Playlist.ShuffleMode getSavedShuffleMode() {
        Playlist.ShuffleMode playlistShuffleMode = null;
        final SharedPreferences prefs = this.getPrefs();
        if (prefs != null) {
            playlistShuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (playlistShuffleMode == null) {
            if (this.playlist != null) {
                playlistShuffleMode = this.playlist.shuffleMode;
            } else if (this.audioService != null) {
                playlistShuffleMode = this.audioService.getShuffleMode();
            } else {
                playlistShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return playlistShuffleMode;
    }

    /**
     * Does nothing before the layout manager exists. It saves the first fully visible row, with -1
     * (none visible) stored as 0, and the playlist's state and current index when a playlist
     * exists.
     */
    private void savePlaylistState() {
        if (this.layoutManager != null) {
            int listIndex = this.layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }
            final SharedPreferences preferences = this.getPreferences(0);
            if (preferences != null) {
                final SharedPreferences.Editor edit = preferences.edit();
                if (edit != null) {
                    edit.putInt("listIndex", listIndex);
                    if (this.playlist != null) {
                        edit.putString("playerState", this.playlist.playbackState.name());
                        edit.putInt("currentTrack", this.playlist.getCurrentIndex());
                    }
                    edit.commit();
                }
            }
        }
    }

    /**
     * Most UI updates are gated on this, so playback from a different playlist does not drive this
     * screen's seek bar, buttons or title.
     */
    private boolean isPlayingThisPlaylist() {
        return this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist());
    }

    /**
     * Needs the time view to exist; once stopped, the time is forced visible so it is not left
     * hidden mid-blink.
     */
    private void stopBlinking() {
        if (this.progressBlinker != null && this.currentTimeView != null) {
            this.progressBlinker.stop();
            this.currentTimeView.setVisibility(0);
        }
    }

    /**
     * Before API 23 the write-settings permission is granted at install; from 23 on it needs
     * Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT < 23 || Settings.System.canWrite(this);
    }

    /**
     * A missing TelephonyManager counts as having telephony; phone type 0 is PHONE_TYPE_NONE and
     * counts as none.
     */
    private boolean hasTelephony() {
        final TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService("phone");
        return telephonyManager == null || telephonyManager.getPhoneType() != 0;
    }

    /**
     * Expands the refresh item's action view to show progress. If the menu is not built yet, it
     * sets progressWhenReady so onCreateOptionsMenu does it later.
     */
    private void updateRefreshMenu() {
        boolean startLater;
        if (this.refreshItem != null) {
            MenuItemCompat.expandActionView(this.refreshItem);
            startLater = false;
        } else {
            startLater = true;
        }
        this.progressWhenReady = startLater;
    }

    /**
     * Zeroes the bar and shows "0:00"; the bar is looked up if it was dropped in onStop.
     */
    private void resetProgress() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        }
        if (this.seekBar != null) {
            this.seekBar.setProgress(0);
        }
        this.setCurrentTimeText("0:00");
    }

    /**
     * Collapses the progress view and clears the deferred flag, so a later menu build does not
     * restart it.
     */
    private void stopRefreshAnimation() {
        if (this.refreshItem != null) {
            MenuItemCompat.collapseActionView(this.refreshItem);
        }
        this.progressWhenReady = false;
    }

    /**
     * Looks up the seek bar on every call. It is enabled only while the service plays this
     * playlist, and then gets its max from the duration, the current position and both time texts.
     * A playing service starts progressUpdater.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) this.findViewById(R.id.seekbar);
        if (this.seekBar != null) {
            if (this.audioService != null && this.isPlayingThisPlaylist()) {
                this.seekBar.setEnabled(true);
                if (this.audioService.hasTrack()) {
                    this.seekBar.setMax(this.audioService.getDuration());
                    // The title is loaded only when the view reference is null, which happens
                    // after playTrack or onStop.
                    if (this.titleView == null) {
                        this.setTitleText(this.audioService.getNowPlayingText());
                    }
                    final int position = this.audioService.getPosition();
                    String format;
                    if (position != -1) {
                        this.seekBar.setProgress(position);
                        format = TimeFormatter.format(position);
                    } else {
                        this.seekBar.setProgress(0);
                        format = "0:00";
                    }
                    this.setCurrentTimeText(format);
                    final int duration = this.audioService.getDuration();
                    // A duration of -1 shows "0:00" instead of a formatted time.
                    this.setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");
                    if (this.audioService.isPlaying()) {
                        this.seekBar.postDelayed(this.progressUpdater, 1000L);
                    }
                } else {
                    this.seekBar.setProgress(0);
                }
                this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(final SeekBar seekBar, final int n, final boolean b) {
                        // fromUser is true only for touch drags, so progress set by code does not
                        // seek; a drag while another playlist plays moves only the text.
                        if (b && Audio331043.this.audioService != null) {
                            if (Audio331043.this.isPlayingThisPlaylist()) {
                                Audio331043.this.audioService.seekTo(n);
                            }
                            Audio331043.this.setCurrentTimeText(TimeFormatter.format(n));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(final SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(final SeekBar seekBar) {
                    }
                });
                this.updatePlayPauseButtons(this.audioService.isPlaying());
                return;
            }
            // With no service or another playlist playing, the bar is disabled so it cannot be
            // dragged.
            this.seekBar.setEnabled(false);
        }
    }

    /**
     * Hands the playlist through the manager's static holder and sends SAVE with the JSON file
     * name; the manager replies with PLAYLIST_SAVED or ERROR.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.action.SAVE", null, this, Audio331043_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331043_playlist.json");
        Audio331043_PlaylistManager.setCurrentPlaylist(this.playlist);
        this.startService(intent);
    }

    /**
     * Starts the blinker; stopBlinking undoes it and restores visibility.
     */
    private void startBlinking() {
        if (this.progressBlinker != null) {
            this.progressBlinker.start();
        }
    }

    private void updateModeIndicators() {
        this.updateShuffleIndicator(this.getSavedShuffleMode());
        this.updateRepeatIndicator(this.getSavedRepeatMode());
    }

    /**
     * A negative position is ignored; any other tap plays that track.
     */
    @Override
    public final void onItemClick(final int n) {
        if (n < 0) {
            return;
        }
        this.playTrack(n);
        eventName();
        this.getActivityTitleForAnalytics();
    }

    /**
     * Each entry uses the action as its group id and the track index as its item id;
     * onContextItemSelected reads both back. The info entry appears only for a non-null item, and
     * the ringtone entry also needs telephony.
     */
    @Override
    public final void onCreateItemContextMenu(final ContextMenu contextMenu, final int n) {
        if (this.playlist != null && this.playlist.isValidIndex(n)) {
            final AudioItem item = this.playlist.getItem(n);
            if (item != null) {
                contextMenu.setHeaderTitle(item.title);
                contextMenu.add(6, n, 0, R.string.audio_context_menu_track_info);
            } else {
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (this.allowRingtone && this.hasTelephony()) {
                contextMenu.add(1, n, 0, R.string.audio_context_menu_ringtone);
            }
            if (this.allowNotificationSound) {
                contextMenu.add(2, n, 0, R.string.audio_context_menu_notification_sound);
            }
            if (this.allowAlarmSound) {
                contextMenu.add(3, n, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (this.allowShare) {
                contextMenu.add(4, n, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * The write-settings result code is ignored; canWriteSettings is checked again instead.
     * Granted continues the stored request, refused drops it.
     */
    @Override
    protected void onActivityResult(final int n, final int n2, final Intent intent) {
        if (n == REQUEST_WRITE_SETTINGS) {
            if (this.canWriteSettings()) {
                if (this.pendingRequestCode != -1 && this.pendingItemIndex != -1) {
                    this.setAsWithPermission(this.pendingRequestCode, this.pendingItemIndex);
                }
            } else {
                this.pendingRequestCode = -1;
                this.pendingItemIndex = -1;
            }
        }
        super.onActivityResult(n, n2, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Play gives the service this playlist and starts it at the current index, or 0 with no
     * playlist. Prev and next go to the service only when it plays this playlist; otherwise they
     * move the local index and redraw the list without playing anything.
     */
    @Override
    public void onClick(final View view) {
        if (view != null) {
            final int id = view.getId();
            if (id == R.id.play) {
                if (this.audioService != null) {
                    this.audioService.setPlaylist(this.playlist);
                    this.audioService.startPosition = 0;
                    final Intent intent = new Intent(this.audioService.getPlayAction(), null, this, this.audioService.getClass());
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX",
                            this.playlist != null ? this.playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                    this.startService(intent);
                    eventName();
                    this.getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
            } else if (id == R.id.prev) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getPrevAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.previous();
                    final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.next) {
                if (this.isPlayingThisPlaylist()) {
                    this.startService(new Intent(this.audioService.getNextAction(), null, this, this.audioService.getClass()));
                    return;
                }
                if (this.playlist != null) {
                    this.playlist.advance(Playlist.AdvanceReason.MANUAL);
                    final RecyclerView.Adapter adapter2 = this.recyclerView.getAdapter();
                    if (adapter2 != null) {
                        adapter2.notifyDataSetChanged();
                    }
                    return;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            } else if (id == R.id.indicator_shuffle) {
                // Shuffle toggles from the saved mode, not from the playlist's field.
                if (this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, this.getString(R.string.audio_shuffle_is_on));
                    return;
                }
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, this.getString(R.string.audio_shuffle_is_off));
            } else if (id == R.id.indicator_repeat) {
                // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with a
                // toast.
                switch (this.getSavedRepeatMode()) {
                    case OFF: {
                        this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, this.getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, this.getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        this.applyRepeatMode(Playlist.RepeatMode.OFF, this.getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the track index, and -1 goes to the superclass. Known groups that break out
     * of the switch still reach return true, so they report the item handled even when nothing was
     * done; unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId != -1) {
            final int groupId = item.getGroupId();
            if (groupId != 6) {
                switch (groupId) {
                    case 1: {
                        if (this.allowRingtone) {
                            // With write-settings access the storage check follows directly;
                            // otherwise that access is requested first and onActivityResult
                            // continues the chain.
                            if (this.canWriteSettings()) {
                                this.setAsWithPermission(1, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(1, itemId);
                            return true;
                        }
                        break;
                    }
                    case 2: {
                        if (this.allowNotificationSound) {
                            if (this.canWriteSettings()) {
                                this.setAsWithPermission(2, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(2, itemId);
                            return true;
                        }
                        break;
                    }
                    case 3: {
                        if (this.allowAlarmSound) {
                            if (this.canWriteSettings()) {
                                this.setAsWithPermission(3, itemId);
                                return true;
                            }
                            this.requestWriteSettingsPermission(3, itemId);
                            return true;
                        }
                        break;
                    }
                    case 4: {
                        if (this.allowShare) {
                            Intent intent = null;
                            if (this.playlist != null) {
                                final AudioItem item2 = this.playlist.getItem(itemId);
                                if (item2 != null) {
                                    final String description = this.describeItem(item2);
                                    // Uses the app name in the listening_to text when the
                                    // description is empty.
                                    final String text = description.length() == 0
                                            ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor))
                                            : description;
                                    intent = new Intent("android.intent.action.SEND");
                                    intent.setType("text/plain");
                                    intent.putExtra("android.intent.extra.TEXT", text);
                                } else {
                                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                                }
                            } else {
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                            }
                            if (intent != null) {
                                this.startActivity(intent);
                                return true;
                            }
                        }
                        break;
                    }
                    // Groups 11 and 12 start a download of a cacheable, non-live item with
                    // auto-play true and false. They use the bound cache service when present,
                    // else a DOWNLOAD intent to AudioCacheService.
                    case 11: {
                        if (this.playlist != null) {
                            final AudioItem item6 = this.playlist.getItem(itemId);
                            if (item6 != null && item6.isCacheable() && !item6.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(item6.uri, false, true);
                                } else {
                                    final Intent intent3 = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                    intent3.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item6.uri);
                                    intent3.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                                    this.startService(intent3);
                                }
                                eventName();
                                this.getActivityTitleForAnalytics();
                                return true;
                            }
                        }
                        break;
                    }
                    case 12: {
                        if (this.playlist != null) {
                            final AudioItem item7 = this.playlist.getItem(itemId);
                            if (item7 != null && item7.isCacheable() && !item7.type.isLiveStream()) {
                                if (this.cacheService != null) {
                                    this.cacheService.download(item7.uri, false, false);
                                    return true;
                                }
                                final Intent intent4 = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent4.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item7.uri);
                                intent4.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                                this.startService(intent4);
                                return true;
                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    case 13: {
                        if (this.playlist != null && this.cacheService != null) {
                            final AudioItem item4 = this.playlist.getItem(itemId);
                            if (item4 != null) {
                                this.cacheService.cancelDownload(item4.uri);
                                return true;
                            }
                        }
                        break;
                    }
                    // Both groups play the chosen track.
                    case 14:
                    case 15: {
                        this.playTrack(itemId);
                        eventName();
                        this.getActivityTitleForAnalytics();
                        return true;
                    }
                    // Pause and stop act only when the chosen row is the current track of the
                    // playlist the service is playing.
                    case 16: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getPauseAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    }
                    case 17: {
                        if (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                            this.audioService.startPosition = 0;
                            this.audioService.setAutoPlay(false);
                            this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                            return true;
                        }
                        break;
                    }
                    // Rewinds to zero: on the current track the service seeks to 0 too, while any
                    // other track only has its cached progress reset. The list is redrawn when
                    // something changed.
                    case 18: {
                        if (this.audioService != null && this.playlist != null) {
                            boolean changed = false;
                            if (this.playlist.isSameAs(this.audioService.getPlaylist()) && this.playlist.isCurrentIndex(itemId)) {
                                this.audioService.startPosition = 0;
                                this.audioService.setAutoPlay(false);
                                this.audioService.seekTo(0);
                                if (this.cacheService != null) {
                                    this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                }
                                changed = true;
                            } else if (this.cacheService != null) {
                                this.cacheService.setProgress(this.playlist.getUri(itemId), 0);
                                changed = true;
                            }
                            if (changed) {
                                final RecyclerView.Adapter adapter = this.recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                    return true;
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file through the bound service, or through a DELETE
                    // intent when it is not bound.
                    case 19: {
                        if (this.playlist != null) {
                            final AudioItem item5 = this.playlist.getItem(itemId);
                            if (item5 != null) {
                                if (this.cacheService != null) {
                                    this.cacheService.deleteCachedFile(item5.uri);
                                    return true;
                                }
                                final Intent intent2 = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                                intent2.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item5.uri);
                                this.startService(intent2);
                                return true;
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(item);
                }
            } else if (this.playlist != null) {
                final AudioItem item3 = this.playlist.getItem(itemId);
                if (item3 != null) {
                    item3.type.isLiveStream();
                    this.pendingItem = item3;
                    this.showDialog(3);
                }
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Order matters: the control stub is inflated before buttons are looked up, and the recycler
     * exists before any refreshList. The bundle is restored before choosing the playlist source,
     * because showingTrackInfo and pendingItem affect the load age.
     */
    @Override
    public void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setToolbarTitle(R.string.Audio331043_activity_title);
        final ViewStub viewStub = (ViewStub) this.findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            // -1 is View.NO_ID, so the inflated controls keep the id given in their layout.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(8);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) this.findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) this.findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this);
        }
        final ImageButton imageButton = (ImageButton) this.findViewById(R.id.prev);
        if (imageButton != null) {
            imageButton.setOnClickListener(this);
        }
        final ImageButton imageButton2 = (ImageButton) this.findViewById(R.id.next);
        if (imageButton2 != null) {
            imageButton2.setOnClickListener(this);
        }
        final ImageButton imageButton3 = (ImageButton) this.findViewById(R.id.indicator_shuffle);
        if (imageButton3 != null) {
            imageButton3.setOnClickListener(this);
        }
        final ImageButton imageButton4 = (ImageButton) this.findViewById(R.id.indicator_repeat);
        if (imageButton4 != null) {
            imageButton4.setOnClickListener(this);
        }
        this.recyclerView = (RecyclerView) this.findViewById(R.id.recycler);
        // The layout must contain R.id.recycler; it is used here without a null check.
        this.recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        this.recyclerView.setLayoutManager(this.layoutManager);
        if (this.themeColor == -1) {
            this.themeColor = AppInfo.getAppId(this);
        }
        boolean gettingTrackInfo = false;
        if (bundle != null) {
            this.showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // The "LastBad7Html" key is the same one onSaveInstanceState writes.
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
            if (this.pendingItem != null) {
                gettingTrackInfo = true;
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
                this.setTitleText(this.statusText);
            }
            this.progressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // true only on a fresh start, so a restored activity does not auto-play track 0 again.
        this.refreshOnConnect = (bundle == null);
        // When no load is in progress, an expandable list is loaded from the saved file and
        // anything else is built synchronously from the resource arrays. The age is 0 while track
        // info is involved, else 86,400,000 ms, which is 24 hours.
        if (!Audio331043_PlaylistManager.isLoading(this)) {
            this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio331043_track_types, R.array.Audio331043_track_files);
            if (this.playlistExpandable) {
                this.needRefreshAction = true;
                long n;
                if (this.showingTrackInfo || gettingTrackInfo) {
                    n = 0L;
                } else {
                    n = 86400000L;
                }
                this.startPlaylistLoad(n);
            } else {
                final Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
                playlistExpander.path = "Audio331043/playlist_810944_633959_331043";
                final Playlist.PlaylistExpander resourceExpander = playlistExpander.withResources(this,
                        R.array.Audio331043_track_files,
                        R.array.Audio331043_track_titles,
                        R.array.Audio331043_track_descriptions,
                        R.array.Audio331043_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = this.getSavedShuffleMode();
                resourceExpander.repeatMode = this.getSavedRepeatMode();
                resourceExpander.className = this.getClass().getName();
                this.playlist = resourceExpander.build();
                this.refreshList();
            }
        } else {
            // A load is already running, so the playlist will come from its broadcast; a fresh
            // start only recomputes the flags, and a running expand brings back the progress
            // indicator.
            if (bundle == null) {
                this.needRefreshAction = this.playlistExpandable = Playlist.isExpandable(this, R.array.Audio331043_track_types, R.array.Audio331043_track_files);
            }
            if (Audio331043_PlaylistManager.isExpanding(this)) {
                this.updateRefreshMenu();
            }
        }
        // 3 is AudioManager.STREAM_MUSIC, so the volume keys adjust music volume on this screen.
        this.setVolumeControlStream(3);
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
        final Display defaultDisplay = ((WindowManager) this.getSystemService("window")).getDefaultDisplay();
        if (defaultDisplay != null) {
            this.rotation = defaultDisplay.getRotation();
        }
        // Derives colours from the theme now; onToolbarSwatchReady may later call it again with a
        // real colour.
        this.applyToolbarTheme(-1);
    }

    /**
     * Managed dialogs: 2 is the track info and 3 is the progress spinner shown during a lookup.
     * The activity caches each created dialog and calls onPrepareDialog on every show.
     */
    @Override
    protected Dialog onCreateDialog(final int n) {
        switch (n) {
            case 2: {
                this.infoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this).setCancelable(true).setView(this.infoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(final DialogInterface dialogInterface, final int n) {
                        Audio331043.this.showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(final DialogInterface dialogInterface) {
                        Audio331043.this.showingTrackInfo = false;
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
                        // Cancelling does nothing extra when no task exists; otherwise the task is
                        // cancelled and the dialog discarded so the next lookup gets a new one.
                        if (Audio331043.this.infoTask != null) {
                            Audio331043.this.infoTask.cancel(true);
                            Audio331043.this.infoTask = null;
                            Audio331043.this.pendingItem = null;
                            Audio331043.this.removeDialog(3);
                        }
                    }
                });
                return progressDialog;
            }
            default:
                return super.onCreateDialog(n);
        }
    }

    /**
     * Share stays only with shareOnMenu, and refresh only with needRefreshAction. Progress
     * requested before the menu existed is replayed here.
     */
    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        final MenuInflater menuInflater = this.getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (this.shareOnMenu) {
            final MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                // 2 is SHOW_AS_ACTION_ALWAYS.
                menuItem.setShowAsAction(2);
                if (menuItem != null) {
                    menuItem.setShowAsAction(2);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.progressWhenReady) {
                this.updateRefreshMenu();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) this.findViewById(R.id.contentAdLayout));
    }

    /**
     * The lookup is cancelled and the service reference dropped, so late callbacks find no task;
     * the blinker is stopped so it does not keep toggling a dead view.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.infoTask != null) {
            this.infoTask.cancel(true);
            this.infoTask = null;
        }
        this.pendingItem = null;
        this.audioService = null;
        if (progressBlinker != null) {
            progressBlinker.stop();
        }
    }

    /**
     * Each case sets handled; unhandled ids, and both shuffle entries, fall through to the
     * superclass as well.
     */
    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        boolean handled;
        switch (menuItem.getItemId()) {
            case R.id.goto_current_track: {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            }
            // Saves the list position first, so refreshList can scroll back to it after the
            // expanded playlist arrives.
            case R.id.refresh: {
                this.savePlaylistState();
                this.expandPlaylist();
                eventName();
                this.getActivityTitleForAnalytics();
                handled = true;
                break;
            }
            // The repeat entries need a playlist; without one they go to the superclass.
            case R.id.repeat_mode_all: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_off: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            case R.id.repeat_mode_single: {
                if (this.playlist != null) {
                    this.applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            }
            // Prefers the service's now-playing text, wrapped in listening_to unless it equals
            // no_track, then adds a remote item's uri. Without a service track it describes the
            // local current item; with nothing at all it shares the app name.
            case R.id.share: {
                String listeningTo = "";
                if (this.audioService != null && this.audioService.hasTrack()) {
                    final String nowPlayingText = this.audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(this.getString(R.string.no_track))) {
                        listeningTo = this.getString(R.string.listening_to, nowPlayingText);
                    }
                    final AudioItem currentItem = this.audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isRemote()) {
                        if (listeningTo.length() > 0) {
                            listeningTo += " ";
                        }
                        listeningTo += currentItem.uri;
                    }
                } else if (this.playlist != null && this.playlist.getCurrentIndex() != -1) {
                    listeningTo = this.describeItem(this.playlist.getCurrentItem());
                }
                final String string = listeningTo.length() == 0
                        ? this.getString(R.string.listening_to, AppInfo.getAppName(this, this.themeColor)) : listeningTo;
                final Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", string);
                this.startActivity(intent);
                handled = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                this.applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;
            }
            case R.id.shuffle_mode_on: {
                this.applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;
            }
            case R.id.stop: {
                if (this.audioService != null) {
                    this.startService(new Intent(this.audioService.getStopAction(), null, this, this.audioService.getClass()));
                }
                handled = true;
                break;
            }
            default:
                handled = false;
                break;
        }
        if (!handled) {
            return super.onOptionsItemSelected(menuItem);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
        this.savePlaylistState();
        this.retainingInstance = false;
    }

    /**
     * Dialog 2 fills each section from the trackInfo strings, showing the heading, rule line and
     * text when non-empty and GONE otherwise. Dialog 3 picks a lookup by item kind.
     */
    @Override
    protected void onPrepareDialog(final int n, final Dialog dialog) {
        super.onPrepareDialog(n, dialog);
        if (n == 2) {
            if (this.showingTrackInfo && this.infoView != null) {
                final TextView textView = (TextView) this.infoView.findViewById(R.id.title_text);
                if (textView != null) {
                    textView.setText(this.trackInfoTitle != null && this.trackInfoTitle.length() > 0
                            ? this.trackInfoTitle : this.getString(R.string.track_has_no_title));
                }
                final View viewById = this.infoView.findViewById(R.id.artist_heading);
                final View viewById2 = this.infoView.findViewById(R.id.artist_line);
                final TextView textView2 = (TextView) this.infoView.findViewById(R.id.artist_text);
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
                } else {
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
                final TextView textView3 = (TextView) this.infoView.findViewById(R.id.album_text);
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
                } else {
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
                final TextView textView4 = (TextView) this.infoView.findViewById(R.id.year_text);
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
                } else {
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
                final TextView textView5 = (TextView) this.infoView.findViewById(R.id.shoutcast_text);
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
                } else {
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
                final TextView textView6 = (TextView) this.infoView.findViewById(R.id.description_text);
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
                        // The saved scroll offset is reapplied in a posted runnable, after the new
                        // text has been laid out, so the offset is not clamped to the old content
                        // height.
                        final ScrollView scrollView = (ScrollView) this.infoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, Audio331043.this.trackInfoScrollY);
                                }
                            });
                        }
                        return;
                    }
                } else {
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
        } else if (n == 3) {
            // Stream, asset and remote items each get their own background task, stored in
            // infoTask so cancel and onDestroy can stop it.
            final AudioItem pendingItem = this.pendingItem;
            if (pendingItem != null) {
                if (pendingItem.type.isLiveStream()) {
                    // A stream uri equal to lastBadHtml skips the download and shows empty
                    // metadata at once.
                    if (this.hasNewHtml(pendingItem.uri)) {
                        this.pendingItem = pendingItem;
                        final Audio331043$16 streamReceiver = new Audio331043$16(this, pendingItem);
                        final Downloader streamInfoTask = new Downloader(streamReceiver);
                        this.infoTask = streamInfoTask;
                        streamInfoTask.execute(new String[]{
                                pendingItem.uri
                        });
                        return;
                    }
                    this.showTrackInfo(pendingItem, TrackMetadata.empty());
                    return;
                }
                this.pendingItem = pendingItem;
                final Audio331043$17 infoReceiver = new Audio331043$17(this, pendingItem);
                if (pendingItem.isAsset()) {
                    final AssetInfoTask assetInfoTask = new AssetInfoTask(infoReceiver);
                    this.infoTask = assetInfoTask;
                    try {
                        final String uri = pendingItem.uri;
                        final String folder = (this.playlist != null) ? this.playlist.folder : null;
                        // Assets are opened under the playlist folder when one is set; folder
                        // "tracks" and uri "a.mp3" open "tracks/a.mp3".
                        final String s = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
                        assetInfoTask.execute(new AssetFileDescriptor[]{
                                this.getAssets().openFd(s)
                        });
                        return;
                    } catch (IOException ex) {
                        ex.printStackTrace();
                        this.infoTask = null;
                        this.pendingItem = null;
                        if (this.handler != null) {
                            this.handler.post(new Audio331043$18(this, pendingItem));
                        }
                        return;
                    }
                }
                // Items that are neither live streams nor assets are looked up from their uri.
                final RemoteInfoTask localInfoTask = new RemoteInfoTask(infoReceiver);
                this.infoTask = localInfoTask;
                localInfoTask.execute(new String[]{
                        pendingItem.uri
                });
                return;
            }
            // Without a pending item, such as after a restore with nothing to look up, a follow-up
            // is posted instead.
            if (this.handler != null) {
                this.handler.post(new Audio331043$19(this));
            }
        }
    }

    /**
     * Runs before each menu display, so the checked shuffle and repeat entries always follow the
     * saved preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(final Menu menu) {
        final MenuItem item = menu.findItem(R.id.shuffle_mode);
        if (item != null) {
            final SubMenu subMenu = item.getSubMenu();
            if (subMenu != null) {
                final MenuItem item2 = subMenu.findItem(this.getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (item2 != null) {
                    item2.setChecked(true);
                }
            }
        }
        final MenuItem item3 = menu.findItem(R.id.repeat_mode);
        if (item3 != null) {
            final SubMenu subMenu2 = item3.getSubMenu();
            if (subMenu2 != null) {
                int n = R.id.repeat_mode_off;
                switch (this.getSavedRepeatMode()) {
                    case ONE_TRACK: {
                        n = R.id.repeat_mode_single;
                        break;
                    }
                    case ALL_TRACKS: {
                        n = R.id.repeat_mode_all;
                        break;
                    }
                    default:
                        break;
                }
                final MenuItem item4 = subMenu2.findItem(n);
                if (item4 != null) {
                    item4.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant result of 0 is PERMISSION_GRANTED. Codes 1, 2 and 3 map to types 1, 2 and 4 as in
     * setAsWithPermission, and unknown codes go to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(final int n, final String[] array, final int[] array2) {
        switch (n) {
            case 1: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setTrackAs(this.pendingItemIndex, 1);
                }
                break;
            }
            case 2: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setTrackAs(this.pendingItemIndex, 2);
                }
                break;
            }
            case 3: {
                if (array2.length > 0 && array2[0] == 0) {
                    this.setTrackAs(this.pendingItemIndex, 4);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(n, array, array2);
                break;
            }
        }
        // Cleared whatever the outcome, so a denied request does not linger.
        this.pendingRequestCode = -1;
        this.pendingItemIndex = -1;
    }

    /**
     * Only expandable playlists are refreshed here. After EXPANDED the list is expanded again,
     * after SAVED it is reloaded with a one-day age, and other statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdManager.refresh();
            final PlaylistStatus status = Audio331043_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                this.expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                this.startPlaylistLoad(86400000L);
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
        this.retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Keys mirror the ones onCreate reads. The scroll offset is read from the live view only while
     * the dialog is showing; otherwise the last stored value is written.
     */
    @Override
    public void onSaveInstanceState(final Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (this.pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", this.pendingItem);
        }
        bundle.putString("LastBad7Html", this.lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", this.showingTrackInfo);
        if (this.showingTrackInfo && this.infoView != null) {
            final View viewById = this.infoView.findViewById(R.id.scrollview);
            if (viewById != null) {
                this.trackInfoScrollY = viewById.getScrollY();
                bundle.putInt("TrackInfoScrollY", this.trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", this.trackInfoTitle);
        bundle.putString("TrackInfoAlbum", this.trackInfoAlbum);
        bundle.putString("TrackInfoArtist", this.trackInfoArtist);
        bundle.putString("TrackInfoYear", this.trackInfoYear);
        bundle.putString("TrackInfoShoutcast", this.trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", this.trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", this.progressWhenReady);
        bundle.putBoolean("NeedRefreshAction", this.needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", this.playlistExpandable);
        bundle.putString("StatusText", this.statusText);
    }

    /**
     * Binds the player with the START action; flag 1 is BIND_AUTO_CREATE, so the service is
     * created if needed. Each receiver is registered only when its field is null, so a repeated
     * onStart does not register twice.
     */
    @Override
    protected void onStart() {
        super.onStart();
        this.playerType = PodcastPreferences.getPlayerType(this);
        if (!this.serviceBound && !this.bindPending) {
            this.bindPending = true;
            final Intent audioServiceIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            this.bindService(audioServiceIntent, this.playerConnection, 1);
        }
        if (this.statusReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            intentFilter.addCategory("android.intent.category.DEFAULT");
            this.statusReceiver = new AudioServiceReceiver();
            if (this.statusReceiver != null) {
                this.registerReceiver(this.statusReceiver, intentFilter);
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
            final IntentFilter intentFilter3 = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter3.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter3.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter3.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter3.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.ERROR");
            intentFilter3.addCategory("android.intent.category.DEFAULT");
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                this.registerReceiver(this.playlistReceiver, intentFilter3);
            }
        }
        // Runs before the connection completes, so it usually disables the bar until
        // onServiceConnected calls it again.
        this.updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the cache pass,
     * unbinds, and unregisters the three receivers. It also drops cached views, so onStart must
     * run again before any of them act.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (this.playlistExpandable && !Audio331043_PlaylistManager.isSaving(this)) {
            this.savePlaylist();
        }
        if (this.cacheTask != null) {
            this.cacheTask.cancel(true);
            this.cacheTask = null;
        }
        if (this.serviceBound) {
            this.unbindService(this.playerConnection);
            this.serviceBound = false;
            this.bindPending = false;
        }
        if (this.statusReceiver != null) {
            this.unregisterReceiver(this.statusReceiver);
            this.statusReceiver = null;
        }
        if (this.ringtoneReceiver != null) {
            this.unregisterReceiver(this.ringtoneReceiver);
            this.ringtoneReceiver = null;
        }
        if (this.playlistReceiver != null) {
            this.unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }
        this.titleView = null;
        this.seekBar = null;
        this.stopRefreshAnimation();
    }

    /**
     * A swatch of -1 leaves the controls' background alone; n is passed on, where -1 again means
     * derive from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(final int toolbarColor, final int n) {
        if (toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            final LinearLayout linearLayout = (LinearLayout) this.findViewById(R.id.music_controls);
            if (linearLayout != null) {
                linearLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        this.applyToolbarTheme(n);
    }

    /**
     * The empty body keeps the superclass's handling of this hint from running.
     */
    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * audio_main must contain music_controls, recycler, seekbar and the control ids used
     * throughout.
     */
    @Override
    protected void setContentView() {
        this.setContentView(R.layout.audio_main);
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED adopt the manager's current playlist and reapply the
     * saved modes, so the stored file cannot override them. NOT_LOADED falls back to expanding,
     * and an ERROR with ERROR_EXPANDING stops the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            final boolean loaded = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action);
            boolean attachToService = true;
            // Whether the service may take the new list is decided against the old playlist,
            // before it is replaced: there must be a service with no playlist or a matching one.
            if (loaded) {
                if (Audio331043.this.audioService == null
                        || Audio331043.this.audioService.getPlaylist() != null && !Audio331043.this.audioService.getPlaylist().isSameAs(Audio331043.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode savedRepeatMode = Audio331043.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode = Audio331043.this.getSavedShuffleMode();
                final Playlist currentPlaylist = Audio331043_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    Audio331043.this.playlist = currentPlaylist;
                    Audio331043.this.playlist.repeatMode = savedRepeatMode;
                    Audio331043.this.playlist.shuffleMode = savedShuffleMode;
                    Audio331043.this.syncServicePlaylist(Audio331043.this.playlist);
                    Audio331043.this.refreshList();
                    Audio331043.this.updateModeIndicators();
                    // Only a loaded playlist is saved here; the expand request already asked the
                    // manager to save after expanding.
                    Audio331043.this.savePlaylist();
                    if (attachToService) {
                        Audio331043.this.audioService.setPlaylist(Audio331043.this.playlist);
                        Audio331043.this.audioService.startPosition = 0;
                    }
                    Audio331043.isPlaybackTrackingEnabled();
                    Audio331043.this.updateSeekBar();
                    Audio331043.isDebugEnabled();
                    // A paused service playing this playlist resumes the blinking after the list
                    // swap.
                    if (Audio331043.this.audioService != null && Audio331043.this.isPlayingThisPlaylist()
                            && Audio331043.this.audioService.getState() == AudioService.PlaybackState.Paused) {
                        Audio331043.this.startBlinking();
                    }
                    Audio331043.isAutoPlayEnabled();
                }
                return;
            }
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                Audio331043.this.expandPlaylist();
                return;
            }
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                if (Audio331043.this.audioService == null
                        || Audio331043.this.audioService.getPlaylist() != null && !Audio331043.this.audioService.getPlaylist().isSameAs(Audio331043.this.playlist)) {
                    attachToService = false;
                }
                final Playlist.RepeatMode savedRepeatMode2 = Audio331043.this.getSavedRepeatMode();
                final Playlist.ShuffleMode savedShuffleMode2 = Audio331043.this.getSavedShuffleMode();
                final Playlist currentPlaylist2 = Audio331043_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist2 != null) {
                    Audio331043.this.playlist = currentPlaylist2;
                    Audio331043.this.playlist.repeatMode = savedRepeatMode2;
                    Audio331043.this.playlist.shuffleMode = savedShuffleMode2;
                    Audio331043.this.syncServicePlaylist(Audio331043.this.playlist);
                    Audio331043.this.refreshList();
                    Audio331043.this.updateModeIndicators();
                    if (attachToService) {
                        Audio331043.this.audioService.setPlaylist(Audio331043.this.playlist);
                        Audio331043.this.audioService.startPosition = 0;
                    }
                    Audio331043.isAutoPlayEnabled();
                }
                // Runs even when the manager returned no playlist, so the progress indicator never
                // stays stuck.
                Audio331043.this.stopRefreshAnimation();
                return;
            }
            if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331043.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                if (stringExtra != null) {
                    // Only ERROR_EXPANDING changes the screen; saving and loading errors are
                    // ignored.
                    switch (PlaylistStatus.valueOf(stringExtra)) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            Audio331043.this.stopRefreshAnimation();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            Audio331043.isAutoPlayEnabled();
        }
    }

    /**
     * Every broadcast is ignored unless the service plays this playlist, so another screen's
     * playback never changes this one.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final String action = intent.getAction();
            if (!Audio331043.this.isPlayingThisPlaylist()) {
                return;
            }
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                final String stringExtra = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                // valueOf needs the STATE extra to be an exact constant name; a null or unknown
                // value throws.
                switch (AudioService.PlaybackState.valueOf(stringExtra)) {
                    // Preparing shows the pause button and resets progress, Stopped clears the
                    // title unless it already shows no_track, Playing reruns updateSeekBar to
                    // restart the timer, and Paused starts blinking. After any state the rows are
                    // redrawn.
                    case Preparing: {
                        if (Audio331043.this.audioService != null) {
                            Audio331043.this.setTitleText(Audio331043.this.audioService.getNowPlayingText());
                        }
                        Audio331043.this.updatePlayPauseButtons(true);
                        Audio331043.this.stopBlinking();
                        if (Audio331043.this.seekBar != null) {
                            Audio331043.this.seekBar.setProgress(0);
                        }
                        Audio331043.this.setCurrentTimeText("0:00");
                        break;
                    }
                    case Stopped: {
                        Audio331043.this.resetProgress();
                        Audio331043.this.updatePlayPauseButtons(false);
                        Audio331043.this.stopBlinking();
                        if (Audio331043.this.statusText != null && !Audio331043.this.statusText.equals(Audio331043.this.getString(R.string.no_track))) {
                            Audio331043.this.setTitleText("");
                        }
                        break;
                    }
                    case Playing: {
                        Audio331043.isPlaybackTrackingEnabled();
                        Audio331043.this.updateSeekBar();
                        Audio331043.this.updatePlayPauseButtons(true);
                        Audio331043.this.stopBlinking();
                        break;
                    }
                    case Paused: {
                        Audio331043.this.updatePlayPauseButtons(false);
                        Audio331043.this.startBlinking();
                        break;
                    }
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = Audio331043.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }
            // A missing SEEK_POSITION extra reads as 0.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                if (Audio331043.this.seekBar != null) {
                    final int intExtra = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    Audio331043.this.seekBar.setProgress(intExtra);
                    Audio331043.this.setCurrentTimeText(TimeFormatter.format(intExtra));
                    return;
                }
                Audio331043.isDebugEnabled();
                return;
            }
            // Empty text becomes no_track. While the service is stopped and the title shows
            // something else, the title is blanked instead.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                Audio331043.isNowPlayingTrackingEnabled();
                String stringExtra2 = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                if (stringExtra2 != null && stringExtra2.length() != 0) {
                    if (Audio331043.this.audioService != null && Audio331043.this.audioService.getState() == AudioService.PlaybackState.Stopped
                            && Audio331043.this.statusText != null
                            && !Audio331043.this.statusText.equals(Audio331043.this.getString(R.string.no_track))) {
                        stringExtra2 = "";
                    }
                } else {
                    stringExtra2 = Audio331043.this.getString(R.string.no_track);
                }
                Audio331043.this.setTitleText(stringExtra2);
                return;
            }
            // TRACK_CHANGED is accepted by the filter but changes nothing here; only ERROR puts
            // its message into the title.
            if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action) && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                final String stringExtra3 = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                if (stringExtra3 != null) {
                    Audio331043.this.setTitleText(stringExtra3);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the playlist on a background thread and reports
     * whether anything changed. The activity field must be set before execute, since
     * doInBackground dereferences it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio331043 activity;

        /**
         * Each iteration checks isCancelled, so onStop's cancel ends the loop early; the returned
         * Boolean tells onPostExecute whether to redraw.
         */
        @Override
        protected final Object doInBackground(final Object[] array) {
            final Playlist playlist = this.activity.playlist;
            boolean b = false;
            if (playlist != null && this.activity.cacheService != null) {
                final boolean deleteEnabled = CacheSettings.isCacheEnabled();
                final boolean queueEnabled = CacheSettings.isAutoDownloadEnabled();
                if (this.activity.audioService != null) {
                    final boolean sameAs = this.activity.playlist.isSameAs(this.activity.audioService.getPlaylist());
                    // When another playlist is playing, items are compared with an empty item
                    // instead of the playing one.
                    final AudioItem audioItem = sameAs ? this.activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = this.activity.playlist.size();
                    b = false;
                    for (int i = 0; i < size && !this.isCancelled(); i++) {
                        final AudioItem item = this.activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean sameItem = item.isSameAs(audioItem);
                            if (this.activity.cacheService.isKnown(uri)) {
                                final CacheItem cacheItem = this.activity.cacheService.getItem(uri);
                                // The cached flag is cleared unless caching is enabled and the
                                // file exists. With caching enabled and the file deleted it is
                                // cleared; with caching disabled it is always cleared.
                                if (cacheItem.cached && !(deleteEnabled && this.activity.isCachedFileAvailable(uri))) {
                                    this.activity.cacheService.setCached(uri, false);
                                    b = true;
                                }
                                final CacheItem.CacheState state = cacheItem.state;
                                // With auto-download on, queued cacheable non-live items start
                                // downloading. Otherwise a PLAYING or STREAMING record that is not
                                // the service's current item is marked STOPPED.
                                if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        this.activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!sameAs || !sameItem)) {
                                    this.activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                    b = true;
                                }
                            }
                            // The service's current item is marked STREAMING, PLAYING or PAUSED; a
                            // stopped current item is skipped by continue.
                            if (sameAs && sameItem) {
                                CacheItem.CacheState cacheState;
                                if (this.activity.audioService.isPlaying()) {
                                    if (this.activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!this.activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    cacheState = CacheItem.CacheState.PAUSED;
                                }
                                this.activity.cacheService.setStatus(uri, cacheState);
                                b = true;
                            }
                        }
                    }
                } else {
                    final int size2 = this.activity.playlist.size();
                    b = false;
                    for (int j = 0; j < size2 && !this.isCancelled(); j++) {
                        final AudioItem item3 = this.activity.playlist.getItem(j);
                        if (item3 != null) {
                            final String uri2 = item3.uri;
                            if (this.activity.cacheService.isKnown(uri2) && this.activity.cacheService.getItem(uri2).cached
                                    && !(deleteEnabled && this.activity.isCachedFileAvailable(uri2))) {
                                this.activity.cacheService.setCached(uri2, false);
                                b = true;
                            }
                        }
                    }
                }
            } else if (this.activity.playlist != null) {
                final AudioCacheService service = this.activity.cacheService;
            }
            return new Boolean(b);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Skips the redraw when cancelled or when nothing changed, and when the recycler is
         * already gone.
         */
        @Override
        protected final void onPostExecute(final Object o) {
            final Boolean b = (Boolean) o;
            if (!this.isCancelled() && b && this.activity.recyclerView != null) {
                final RecyclerView.Adapter adapter = this.activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
