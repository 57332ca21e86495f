/*
 * Shows one screen's playlist of audio tracks in a RecyclerView and drives playback through a
 * bound AudioService, with seek bar, play/pause, previous/next, shuffle and repeat controls, a
 * track-info dialog, sharing, and setting a track as ringtone, notification or alarm sound. The
 * playlist is either built from resource arrays in onCreate or comes from
 * Audio331029_PlaylistManager, whose broadcasts reach PlaylistManagerReceiver, which stores it in
 * playlist and calls refreshList. onStart binds the service and registers the receivers, and
 * onStop undoes both and saves the playlist. Service broadcasts update the controls only while the
 * service holds this screen's playlist, and shuffle and repeat modes live in shared preferences.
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

public class Audio331029 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
    // Request codes for the sound permission requests
    private final static int PERMISSION_REQUEST_RINGTONE = 1;
    private final static int PERMISSION_REQUEST_NOTIFICATION_SOUND = 2;
    private final static int PERMISSION_REQUEST_ALARM_SOUND = 3;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsPermission;
     * onActivityResult matches on it and then resumes the sound request held in pendingRequestCode
     * and pendingTrackIndex.
     */
    private final static int WRITE_SETTINGS_PERMISSION_REQUEST = 50;

    /**
     * Ids for the managed dialogs passed to showDialog and removeDialog; onCreateDialog builds
     * each once and onPrepareDialog fills or starts it before every showing.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_TRACK_INFO_LOADING = 3;

    /**
     * Context-menu group ids: the group picks the action in onContextItemSelected, while the item
     * id of every entry carries the playlist row the menu was opened for.
     */
    private static final int CONTEXT_MENU_GROUP_RINGTONE = 1;
    private static final int CONTEXT_MENU_GROUP_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_GROUP_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_GROUP_SHARE = 4;
    private static final int CONTEXT_MENU_GROUP_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD = 11;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_UNQUEUED = 12;
    private static final int CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_CANCEL = 13;
    private static final int CONTEXT_MENU_GROUP_PLAY_TRACK = 14;
    private static final int CONTEXT_MENU_GROUP_PLAY_PLAYLIST = 15;
    private static final int CONTEXT_MENU_GROUP_CACHE_PAUSE = 16;
    private static final int CONTEXT_MENU_GROUP_CACHE_STOP = 17;
    private static final int CONTEXT_MENU_GROUP_CACHE_REWIND = 18;
    private static final int CONTEXT_MENU_GROUP_CACHE_DELETE = 19;

    /**
     * Keys for the instance-state Bundle, all written in onSaveInstanceState and read back in
     * onCreate, so a recreated screen can reopen the track-info dialog or its loading step with
     * the same texts and scroll position.
     */
    private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
    private static final String TRACK_INFO_SHOWING_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_LAST_BAD_HTML_KEY = "LastBad7Html";
    private static final String TRACK_INFO_GETTING_KEY = "GettingTrackInfo";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";

    /**
     * Keys for the refresh-animation flag, the refresh-entry flag and the title text, restored in
     * onCreate.
     */
    private static final String PROGRESS_ACTIVE_KEY = "StartProgressWhenActionReady";
    private static final String REFRESH_NEEDED_KEY = "NeedRefreshAction";
    private static final String STATUS_TEXT_KEY = "StatusText";

    /**
     * Shared by every instance of this screen; isParentReachable asks it whether the parent screen
     * can be reached.
     */
    private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

    /**
     * Toolbar swatch color from onToolbarSwatchReady, applied as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Text last given to setTrackTitle; saved across recreation and compared with the no_track
     * string to decide whether a stopped player clears the title.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and nulled in onDestroy; onServiceDisconnected
     * clears only serviceBound, so a non-null value here does not prove the service is still
     * connected.
     */
    private AudioService audioService;
    /**
     * Receivers are registered in onStart only when null and are unregistered and nulled in
     * onStop, so each start/stop pair registers each of them once.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound; // whether the cache service is connected
    /**
     * Set when cacheConnection connects; while null, the cache actions of the context menu start
     * AudioCacheService with an intent instead.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Cancelled and cleared in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Layout inflated for DIALOG_TRACK_INFO in onCreateDialog; onPrepareDialog fills its sections
     * and onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the track-info dialog: saved while the dialog shows, reset to 0 when new
     * info arrives, and applied by a posted scrollTo once the layout is drawn.
     */
    int trackInfoScrollY;
    /**
     * Texts for the track-info dialog, set by fillTrackInfo or restored from the Bundle;
     * onPrepareDialog hides any section whose text is null or empty.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem; // item that trackInfoTask is getting track info for
    /**
     * The running lookup, a Downloader, AssetInfoTask or RemoteInfoTask started in
     * onPrepareDialog; cancelled when the loading dialog is cancelled or in onDestroy, and cleared
     * when its result is shown.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared with item uris by isNewBadHtml to skip stream metadata lookups for a url stored
     * here; volatile so a value written on another thread is seen here.
     */
    volatile String lastBadHtml;
    /**
     * True when the track resources need expanding through the playlist manager; only then does
     * onRestart reload and onStop save the playlist.
     */
    private boolean playlistExpandable;
    /**
     * True only on a creation without saved state; refreshList and onServiceConnected both check
     * it, and whichever first has both the playlist and the service may auto-play track 0 and
     * clears it.
     */
    private boolean needsFirstRefresh;
    private boolean retainingInstance;
    /**
     * Rows are bound to a PlaylistAdapter by refreshList; layoutManager supplies the first fully
     * visible row saved as listIndex.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu entry, null before the menu is built or when refreshNeeded is false and the
     * entry was removed; startRefreshAnimation works through it.
     */
    private MenuItem refreshItem;
    /**
     * True when the refresh animation was asked for before refreshItem existed;
     * onCreateOptionsMenu then starts it.
     */
    private boolean progressActive;
    /**
     * Whether the options menu keeps the refresh entry; set from whether the playlist is
     * expandable.
     */
    private boolean refreshNeeded;
    /**
     * True from showTrackInfo until the info dialog's OK button or cancel; saved so a recreated
     * screen can reopen the dialog.
     */
    boolean showingTrackInfo;
    private Playlist playlist; // The playlist that gets bound with audioService if audioService needs one
    private PlaylistLoadTask cacheLoadTask;
    /**
     * Works in milliseconds: max is the track duration and progress the position. Looked up again
     * by syncPlaybackUi and dropped in onStop.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    /**
     * Looked up lazily; when both are found, each call to updatePlayButtons leaves exactly one of
     * the two visible.
     */
    private ImageButton playButton, pauseButton;
    /**
     * App id from AppInfo, fetched on first creation; the share fallback text uses it to get the
     * app name.
     */
    int channelId = -1;
    /**
     * A sound request waiting on a permission step: a PERMISSION_REQUEST_* code and the playlist
     * row, -1 when none. Set before any prompt so the asynchronous result can find them, and reset
     * on each outcome.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new message replaces the text of the one on screen
     * instead of queueing another.
     */
    private Toast toast = null;
    /**
     * Tints replaced by applyThemeColors: accentColor marks the active controls and modes,
     * iconTint the inactive shuffle and repeat icons.
     */
    private int accentColor = 0xDFFFFFFF;
    private int iconTint = 0xDFFFFFFF;
    /**
     * Together they keep bindService from running twice: onStart binds only when neither is set,
     * playTrack binds only when not bound, and onStop resets both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindingPending = false;
    /**
     * Gate the matching context-menu entries in onCreateItemContextMenu and their handling in
     * onContextItemSelected.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    /**
     * Whether onCreateOptionsMenu keeps the share entry.
     */
    private boolean shareMenuVisible = false;
    /**
     * Visibility to apply on the next blink tick; flipped on each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Posts dialog work to the main thread, where the activity and so this Handler are created.
     */
    private final Handler handler = new Handler();
    private int rotation = -1; // display rotation at creation time

    /**
     * Handles the AudioService binding: stores the service, syncs the controls, then reconciles
     * playlists so the service and this screen share one playlist object when both hold the same
     * tracks.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName className, IBinder service)
        {
            // The binder is a ServiceBinder that holds the service through serviceReference,
            // resolved here with get().
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();

            serviceBound = true;
            syncPlaybackUi();

            // A service that is already paused makes the current time blink, the same paused cue
            // the Paused state broadcast gives.
            if (audioService.getState() == AudioService.PlaybackState.Paused)
            {
                startBlinking();
            }

            // Make sure our adapter has the latest playlist
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();

                // The service has nothing to play, so it takes this playlist at position 0 without
                // starting playback.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else if (playlist.isSameAs(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (playlistAdapter != null) { playlistAdapter.setPlaylist(servicePlaylist); }
                }

                // On a fresh launch, play track 0 once the service is available, under the same
                // conditions as refreshList. refreshList checks the same flag, and whichever of the
                // two runs first with both the playlist and the service present does it and clears
                // the flag.
                if (needsFirstRefresh)
                {
                    // && binds tighter than ||: play when the service is stopped, or when it is
                    // paused on another playlist; a service paused on this playlist is left
                    // paused.
                    boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

                    if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
                    {
                        playTrack(0);
                    }
                    needsFirstRefresh = false;
                }
            }

            updateModeIcons();
        }

        // Only the flag is cleared; audioService keeps its last value.
        @Override public final void onServiceDisconnected(ComponentName arg0)
        {
            serviceBound = false;
        }
    };

    /**
     * Cache service binding; on connect it queues a save of the cache state to the named data
     * file.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;

            cacheService.queueSave("Audio331029_cache.dat");
        }

        @Override public final void onServiceDisconnected(ComponentName arg0)
        {
            cacheBound = false;
            cacheLoadTask = null;
        }
    };

    /**
     * Each run of the BlinkTimer flips the current time between visible and invisible;
     * stopBlinking stops the timer and makes the text visible again.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
        @Override public final void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays, showing the position on the seek bar and as
     * text. It reposts itself only while isPlaying is true, so a pause or stop ends the loop until
     * syncPlaybackUi posts it again.
     */
    private Runnable progressRunnable = new Runnable()
    {
        @Override public final void run()
        {
            if (audioService == null || seekBar == null) { return; }

            int position = audioService.getPosition();

            if (position != -1)
            {
                seekBar.setProgress(position);
                setCurrentTimeText(timeFor(position));
            }
            else
            {
                seekBar.setProgress(position);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying())
            {
                seekBar.postDelayed(progressRunnable, 1000);
            }
        }
    };

    /**
     * Formats a position in milliseconds for the time labels through TimeFormatter.
     */
    private static String timeFor(int milliseconds)
    {
        return TimeFormatter.format(milliseconds);
    }

    /**
     * Builds the event name from the lower-cased activity type, giving audio_event.
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for a playlist row, always wrapped in the listening_to string. With a
     * title, whichever of artist, album and year are present are added in that order in
     * parentheses, and a remote item gets its uri appended; without a title the uri alone is used,
     * and with neither the argument is empty.
     */
    private String describeItem(AudioItem audioItem)
    {
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0)
        {
            String description = audioItem.title;

            String artist = audioItem.artist;
            String album = audioItem.album;
            String year = audioItem.year;

            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasYear = year != null && year.length() > 0;

            if (hasArtist || hasAlbum || hasYear)
            {
                description += " (";

                // For example artist A and year Y with no album give Title (A, Y); album B alone
                // gives Title (B).
                if (hasArtist) { description += artist; if (hasAlbum) { description += ", " + album;  } if(hasYear) { description += ", " + year; } }
                else if (hasAlbum) { description += album; if (hasYear) { description += ", " + year; } }
                else if (hasYear) { description += year; }

                description += ")";
            }

            if (audioItem.isRemote())
            {
                if (description.length() > 0) { description += " "; }
                description += audioItem.uri;
            }

            return getString(R.string.listening_to, description);
        }
        else if (audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
        {
            return getString(R.string.listening_to, audioItem.uri);
        }
        else
        {
            return getString(R.string.listening_to, "");
        }
    }

    /**
     * Second step of setting a sound, after write-settings access: it needs the external-storage
     * write permission. When missing, it asks, with an explanation dialog first when the platform
     * says one is due, and the outcome returns through onRequestPermissionsResult using the
     * pending fields set here. When already granted it maps the request code to a RingtoneManager
     * type and calls setAsSound at once.
     */
    private void requestSoundPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
        {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int id) {
                        switch (id)
                        {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Uses the pending code set above, so onRequestPermissionsResult
                                // sees the same request.
                                ActivityCompat.requestPermissions(Audio331029.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;
                            // Any other button falls through to the negative case and drops the
                            // pending request.
                            default:
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
            }
            else
            {
                // No explanation needed; request the permission
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }

            // The pending fields stay set, since the permission result arrives later through
            // onRequestPermissionsResult.
            return;
        }

        // If we get to here, the permission has already been granted
        switch (requestCode)
        {
            // Each request code maps to one RingtoneManager type; any other code sets nothing.
            case PERMISSION_REQUEST_RINGTONE:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Asks Audio331029_PlaylistManager to load the saved playlist file if it is no older than
     * maxAgeMillis; the answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast to
     * PlaylistManagerReceiver.
     */
    private void requestPlaylistLoad(long maxAgeMillis)
    {
        Intent loadPlaylistIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.action.LOAD", null, this, Audio331029_PlaylistManager.class);

        loadPlaylistIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331029_playlist.json");
        loadPlaylistIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);

        startService(loadPlaylistIntent);
    }

    /**
     * Fills the dialog texts for an item. Only metadata that is non-null and is not the very
     * object TrackMetadata.empty() returns, compared by reference, adds the song title and the
     * online status, listener, peak, maximum and bitrate lines; otherwise the stream section is
     * empty. Artist, album and year are always cleared, so those sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, TrackMetadata metadata)
    {
        String info;

        if (metadata != null && metadata != TrackMetadata.empty())
        {
            String lineBreak = System.getProperty("line.separator");

            // Add the extracted track title if there is one
            trackInfoTitle = (metadata.getSongTitle().length() > 0)
                    ? item.title + lineBreak + lineBreak + metadata.getSongTitle()
                    : item.title;

            // Build the shoutcast info text
            info = getString((metadata.status != 0) ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineBreak;
            info += getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak;
            info += getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak;
            info += getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak;
            info += getString(R.string.metadata_bitrate, metadata.bitrate);
        }
        else
        {
            trackInfoTitle = item.title;
            info = "";
        }

        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Takes a finished lookup's result. It forgets the task first, so a later cancel of the
     * loading dialog has nothing to cancel, then posts the dialog swap to the handler so it runs
     * on the main thread: the spinner is removed, the texts filled, the scroll reset and the info
     * dialog shown.
     */
    void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
    {
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override public final void run()
                {
                    removeDialog(DIALOG_TRACK_INFO_LOADING);

                    fillTrackInfo(item, metadata);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);

                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (Audio331029$17, $18) take on this screen:
     * resetTrackInfo forgets the finished lookup, scrollTrackInfoToTop opens the info
     * at its top.
     */
    void resetTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    void scrollTrackInfoToTop()
    {
        trackInfoScrollY = 0;
    }

    /**
     * Example: with lastBadHtml null any non-null url counts as new; with lastBadHtml equal to url
     * u, u gives false.
     */
    private boolean isNewBadHtml(String mediaUrl)
    {
        // True if the url is set and differs from the last bad html url
        return mediaUrl != null && !mediaUrl.equals(lastBadHtml);
    }

    /**
     * Sets the shuffle mode on our playlist and the service's, saves it and shows the message. Our
     * playlist is reshuffled first. The service's copy is reshuffled only when hasSameOrder
     * reports a different order, or when we have no playlist, so the two end up in the same order.
     */
    private void applyShuffleMode(Playlist.ShuffleMode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) { playlist.shuffle(); }
        }

        Playlist servicePlaylist = null;

        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean shouldRefreshShuffledList =
                        playlist != null
                                ? !servicePlaylist.hasSameOrder(playlist)
                                : true; // If no playlist exists, shuffle!

                if (shouldRefreshShuffledList) { servicePlaylist.shuffle(); }
            }
        }

        updateShuffleIcon(shuffleMode);

        // Saved under PLAYLIST_MODE, the key getSavedShuffleMode reads, so icons and menus follow
        // this choice; commit writes synchronously.
        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) { editor.putString("PLAYLIST_MODE", shuffleMode.name()); editor.commit(); }
        }

        if (message != null && message.length() > 0) { showToast(message); }
    }

    /**
     * SEQUENTIAL and any other mode reset the drawable and give it the inactive tint; SHUFFLE
     * keeps the drawable and tints it with the accent color.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
    {
        ImageButton imageView = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (imageView != null)
        {
            switch (shuffleMode)
            {
                case SEQUENTIAL:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Sets the repeat mode on the service and on this playlist, updates the icon and saves it
     * under REPEAT_MODE for getSavedRepeatMode; the toast shows only for a non-empty message.
     */
    private void applyRepeatMode(Playlist.RepeatMode repeatMode, String message)
    {
        if (audioService != null) { audioService.setRepeatMode(repeatMode); }
        if (playlist != null) { playlist.repeatMode = repeatMode; }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getPrefs();

        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) { editor.putString("REPEAT_MODE", repeatMode.name()); editor.commit(); }
        }

        if (message != null && message.length() > 0) { showToast(message); }
    }

    /**
     * OFF and unknown modes show the plain repeat icon in the inactive tint, ONE_TRACK the
     * repeat-one icon in accent, and ALL_TRACKS the plain icon in accent, since its second
     * setColorFilter replaces the first.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
    {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);

        if (imageView != null)
        {
            switch (repeatMode)
            {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Both buttons share onClickListener, which tells them apart by BUTTON_POSITIVE or
     * BUTTON_NEGATIVE; back or an outside tap goes to onCancelListener instead.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create().show();
    }

    /**
     * Example: a service that is playing another playlist still leaves the play button showing
     * here, because isPlaylistPlaying is false.
     */
    private void updatePlayButtons(boolean isPlaying)
    {
        // Shows the pause button while this playlist is playing, otherwise the play button
        isPlaying = isPlaying ? isPlaylistPlaying() : false;

        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setVisibility(!isPlaying ? View.VISIBLE : View.GONE); }

        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE); }
    }

    /**
     * True only with a bound cache service, a non-empty uri and an existing file at the cache path
     * for that uri.
     */
    private boolean isCachedFileOnDisk(String uri)
    {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's current track.
     * Callers set playlist to newPlaylist first, so isEqualTo compares against the new list. When
     * the service holds a different playlist that is not the same as the new one, nothing is
     * handed over; with no service playlist the new one is handed over directly.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                Playlist.prepare();

                if (!servicePlaylist.isEqualTo(playlist))
                {
                    if (!servicePlaylist.isSameAs(newPlaylist)) { return; }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();

                    // The service playlist's index is kept only while it still points at the item
                    // the service plays; otherwise the item is searched in the new list, first as
                    // an item, then by uri. Example: the service plays uri u at index 3 and the
                    // new list has u at 5, so the new current index becomes 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();

                        if (currentItem != null)
                        {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) { index = newPlaylist.indexOfUri(currentItem.uri); }
                        }
                        else
                        {
                            index = -1;
                        }
                    }

                    // An index of -1 or out of range leaves the new list's current index as it
                    // was.
                    if (newPlaylist.isValidIndex(index)) { newPlaylist.setCurrentIndex(index); }
                }

                // The new list takes the service's playback state so the rows show it.
                newPlaylist.playbackState = audioService.getState();
            }

            // Every branch that reaches here leaves the service with newPlaylist at position 0.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null) { toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private void setTotalTimeText(String timeString)
    {
        if (totalTimeView == null) { totalTimeView = (TextView) findViewById(R.id.time_total); }
        if (totalTimeView != null) { totalTimeView.setText(timeString); }
    }

    private void setCurrentTimeText(String timeString)
    {
        if (currentTimeView == null) { currentTimeView = (TextView) findViewById(R.id.time_current); }
        if (currentTimeView != null) { currentTimeView.setText(timeString); }
    }

    /**
     * Besides showing the title, records it in statusText, which is saved across recreation.
     */
    private void setTrackTitle(String title)
    {
        statusText = title;

        if (titleView == null) { titleView = (TextView) findViewById(R.id.track_title); }
        if (titleView != null) { titleView.setText(title); }
    }

    /**
     * Starts a row: marks it current, hands this playlist to the service without autoplay and
     * sends the play action with TRACK_INDEX. The item comes from the adapter, so nothing is sent
     * before refreshList has set one or before the service is connected.
     */
    private void playTrack(int itemIndex)
    {
        if (playlist != null) { playlist.setCurrentIndex(itemIndex); }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;

        if (audioItem != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", itemIndex);
            startService(serviceIntent);

            // Dropping titleView makes syncPlaybackUi set the title from the service again, since
            // it does so only when titleView is null.
            titleView = null;

            // When unbound, it binds with the same intent and onServiceConnected later syncs the
            // controls; bindingPending stops onStart from binding a second time.
            if (!serviceBound)
            {
                bindingPending = true;
                bindService(serviceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                syncPlaybackUi();
            }
        }
    }

    /**
     * Rebuilds the playlist from the resource arrays through Audio331029_PlaylistManager: a fresh
     * expander playlist with the saved modes is published as its current playlist, the EXPAND
     * action names the resource arrays and asks for a save afterwards, and the refresh animation
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void requestPlaylistExpand()
    {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331029_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio331029/playlist_810944_633959_331029";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getSavedShuffleMode();
        expander.repeatMode = getSavedRepeatMode();
        expander.className = getClass().getName();
        Audio331029_PlaylistManager.setCurrentPlaylist(expander.build());

        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331029_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331029_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331029_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331029_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331029_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Binds playlist to the list, creating the adapter on first use, scrolls to the row saved as
     * listIndex (0 if none), and on a fresh launch may start track 0.
     */
    private void refreshList()
    {
        if (recyclerView == null) { return; }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331029));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) { adapter.setPlaylist(playlist); }
        }

        // getPreferences is this activity's own file, separate from getPrefs, which holds the
        // modes.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null)
        {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
        }

        if (needsFirstRefresh && playlist != null && audioService != null)
        {
            boolean isServicePlaylist = playlist.isSameAs(audioService.getPlaylist());

            // Same rule as onServiceConnected: play when the service is stopped, or when it is
            // paused on another playlist.
            if (audioService.isStopped() || audioService.isPaused() && !isServicePlaylist)
            {
                playTrack(0);
            }

            needsFirstRefresh = false;
        }
    }

    /**
     * Named preferences file for the shuffle and repeat modes.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Reads REPEAT_MODE, OFF when unset. valueOf either returns a constant or throws on an unknown
     * name, so the fallbacks to the playlist, the service and then OFF apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getSavedRepeatMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;

        if (prefs != null) { repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())); }

        if (repeatMode == null)
        {
            if (playlist != null)
            {
                return playlist.repeatMode;
            }
            if (audioService != null)
            {
                return audioService.getRepeatMode();
            }
            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Same as getSavedRepeatMode for PLAYLIST_MODE, with SEQUENTIAL as the default and the last
     * fallback.
     */
    private Playlist.ShuffleMode getSavedShuffleMode()
    {
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;

        if (prefs != null) { shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())); }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                return playlist.shuffleMode;
            }
            if (audioService != null)
            {
                return audioService.getShuffleMode();
            }
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Saves the first fully visible row as listIndex, 0 when no row is fully visible, and, with a
     * playlist, its playback state name and current index.
     */
    private void savePlaylistPosition()
    {
        if (layoutManager != null)
        {
            int position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) { position = 0; }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null)
                {
                    editor.putInt("listIndex", position);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True whenever the service holds this playlist, whether it plays, pauses or is stopped;
     * service broadcasts are handled only then.
     */
    private boolean isPlaylistPlaying()
    {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void stopBlinking()
    {
        if (blinkTimer != null && currentTimeView != null)
        {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before API 23 (M) writing system settings needs no runtime grant, so it counts as allowed.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE gives false,
     * which hides the ringtone entry and blocks setting a ringtone.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Example: called from onCreate before the menu exists, refreshItem is null, so progressActive
     * becomes true; onCreateOptionsMenu then calls this again with refreshItem set, which expands
     * the entry and sets progressActive back to false.
     */
    private void startRefreshAnimation()
    {
        if (refreshItem != null) { MenuItemCompat.expandActionView(refreshItem); }
        progressActive = refreshItem == null; // start it once the menu item exists
    }

    /**
     * Puts the seek bar and the current time back to zero.
     */
    private void resetProgress()
    {
        if (seekBar == null) { seekBar = (SeekBar) findViewById(R.id.seekbar); }
        if (seekBar != null) { seekBar.setProgress(0); }
        setCurrentTimeText("0:00");
    }

    private void stopRefreshAnimation()
    {
        if (refreshItem != null) { MenuItemCompat.collapseActionView(refreshItem); }
        progressActive = false;
    }

    /**
     * Brings the controls in line with the service. Only when the service holds this playlist is
     * the seek bar enabled, sized to the duration, set to the position, given a drag listener and
     * polled; otherwise it is just disabled and the play and pause buttons are left as they are.
     */
    private void syncPlaybackUi()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService != null && isPlaylistPlaying())
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken only when no title view is cached, which playTrack and
                    // onStop arrange by nulling it.
                    if (titleView == null) { setTrackTitle(audioService.getNowPlayingText()); }

                    String positionString;
                    int position = audioService.getPosition();

                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        positionString = TimeFormatter.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        positionString = "0:00";
                    }

                    setCurrentTimeText(positionString);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second polling while the service plays.
                    if (audioService.isPlaying()) { seekBar.postDelayed(progressRunnable, 1000); }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // fromUser separates drags from the progress set by polling and broadcasts, so
                // only a user's move seeks; a drag while another playlist is at the service moves
                // the time label only.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(timeFor(progress));
                        }
                    }

                    @Override public final void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override public final void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayButtons(audioService.isPlaying());
                return;
            }

            // player not active; disable the seekbar
            seekBar.setEnabled(false);
        }
    }

    /**
     * Publishes playlist to Audio331029_PlaylistManager before starting it with the SAVE action,
     * so the playlist is there when the save runs.
     */
    private void savePlaylistToDisk()
    {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.action.SAVE", null, this, Audio331029_PlaylistManager.class);

        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331029_playlist.json");

        // Make the current playlist globally available so the playlist manager service can see it
        Audio331029_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    private void startBlinking()
    {
        if (blinkTimer != null) { blinkTimer.start(); }
    }

    /**
     * The icons follow the saved modes, not the playlist's own fields.
     */
    private void updateModeIcons()
    {
        updateShuffleIcon(getSavedShuffleMode());
        updateRepeatIcon(getSavedRepeatMode());
    }

    /**
     * Callback method for item click events.
     * @param position Index in the list of the clicked item.
     */
    @Override
    public final void onItemClick(int position)
    {
        if (position < 0) { return; }

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Callback method for context menu events.
     * @param contextMenu The menu object we need to add menu items to.
     * @param position Index in the list of the clicked item.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu contextMenu, int position)
    {
        if (playlist == null || !playlist.isValidIndex(position)) { return; }

        AudioItem audioItem = playlist.getItem(position);

        if (audioItem != null)
        {
            // Set the header title
            contextMenu.setHeaderTitle(audioItem.title);

            // Add Track Info option to context menu
            contextMenu.add(CONTEXT_MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
        }
        else
        {
            // Set the header title
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // Add a ringtone item if enabled
        if (ringtoneEnabled && hasTelephony())
        {
            contextMenu.add(CONTEXT_MENU_GROUP_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }

        // Add a notification-sound item if enabled
        if (notificationEnabled)
        {
            contextMenu.add(CONTEXT_MENU_GROUP_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
        }

        // Add an alarm-sound item if enabled
        if (alarmEnabled)
        {
            contextMenu.add(CONTEXT_MENU_GROUP_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
        }

        // Add share option if enabled
        if (shareEnabled)
        {
            contextMenu.add(CONTEXT_MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio331029_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    protected boolean isParentReachable()
    {
        return navigationHelper.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        switch (requestCode)
        {
            case WRITE_SETTINGS_PERMISSION_REQUEST:
                if (canWriteSettings())
                {
                    // The required permission has been granted
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) { requestSoundPermission(pendingRequestCode, pendingTrackIndex); }
                }
                else
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    @Override
    public void onClick(View v)
    {
        if (v == null) { return; }

        int id = v.getId();

        // Play hands this playlist to the service and sends the play action for the current row,
        // or row 0 without a playlist.
        if (id == R.id.play)
        {
            if (audioService != null)
            {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;

                Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        }
        else if (id == R.id.pause)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.stop)
        {
            if (audioService != null)
            {
                Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        }
        else if (id == R.id.prev)
        {
            // Previous and next go through the service only when it holds this playlist; otherwise
            // they move this playlist's current row and redraw the list without playing anything.
            if (isPlaylistPlaying())
            {
                Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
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
        else if (id == R.id.next)
        {
            if (isPlaylistPlaying())
            {
                Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            else if (playlist != null)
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
        else if (id == R.id.indicator_shuffle)
        {
            // Toggles between SEQUENTIAL and SHUFFLE based on the saved mode, not on the playlist
            // field.
            Playlist.ShuffleMode currentShuffleMode = getSavedShuffleMode();

            if (currentShuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
            {
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else
            {
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat)
        {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
            Playlist.RepeatMode currentRepeatMode = getSavedRepeatMode();

            switch (currentRepeatMode)
            {
                case OFF:
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    applyRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        // The item id is the playlist position set in onCreateItemContextMenu; -1 means the entry
        // did not come from a playlist row.
        int itemIndex = item.getItemId();

        if (itemIndex == -1) { return super.onContextItemSelected(item); }

        int groupId = item.getGroupId();

        // Groups not listed go to the superclass; the listed ones end by returning true.
        switch (groupId)
        {
            case CONTEXT_MENU_GROUP_TRACK_INFO:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null)
                    {
                        audioItem.type.isLiveStream();
                        trackInfoItem = audioItem;
                        // trackInfoItem is set before showDialog because onPrepareDialog for the
                        // loading dialog reads it to start the lookup.
                        showDialog(DIALOG_TRACK_INFO_LOADING);
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_RINGTONE:
                if (ringtoneEnabled)
                {
                    // Write-settings access comes first; requestSoundPermission then handles the
                    // storage permission and sets the sound.
                    if (canWriteSettings())
                    {
                        requestSoundPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_RINGTONE, itemIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_NOTIFICATION_SOUND:
                if (notificationEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_NOTIFICATION_SOUND, itemIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_ALARM_SOUND:
                if (alarmEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestSoundPermission(PERMISSION_REQUEST_ALARM_SOUND, itemIndex);
                    }
                    else
                    {
                        requestWriteSettingsPermission(PERMISSION_REQUEST_ALARM_SOUND, itemIndex);
                    }
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_SHARE:
                if (shareEnabled)
                {
                    String message;
                    Intent shareIntent = null;

                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(itemIndex);

                        if (audioItem != null)
                        {
                            // Same text as describeItem, sent as plain-text ACTION_SEND.
                            message = describeItem(audioItem);

                            if (message.length() == 0)
                            {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, channelId));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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

                    if (shareIntent != null)
                    {
                        startActivity(shareIntent);
                        return true;
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    // Only cacheable items that are not live streams are downloaded.
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        // A bound cache service downloads directly; otherwise AudioCacheService is
                        // started with a DOWNLOAD intent carrying the uri.
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, true);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                            startService(downloadIntent);
                        }

                        getAnalyticsEvent();
                        getActivityTitleForAnalytics();
                    }
                }
                break;
            // Same as the download group, with false as the last argument and for AUTOPLAY.
            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_UNQUEUED:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream())
                    {
                        if (cacheService != null)
                        {
                            cacheService.download(audioItem.uri, false, false);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CACHE_DOWNLOAD_CANCEL:
                if (playlist != null && cacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);
                    if (audioItem != null) { cacheService.cancelDownload(audioItem.uri); }
                }
                break;
            case CONTEXT_MENU_GROUP_PLAY_TRACK:
            case CONTEXT_MENU_GROUP_PLAY_PLAYLIST:
                playTrack(itemIndex);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            case CONTEXT_MENU_GROUP_CACHE_PAUSE:
                // If the item is the current one of this playlist, pause it
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            case CONTEXT_MENU_GROUP_CACHE_STOP:
                // If the item is the current one of this playlist, stop it
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                    return true;
                }
                break;
            // Rewind sets the position to 0 in the service when this row is current in the
            // service's playlist, and resets the cache's saved progress for the row whenever the
            // cache service is bound.
            case CONTEXT_MENU_GROUP_CACHE_REWIND:
                if (audioService != null && playlist != null)
                {
                    boolean updated = false;

                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemIndex))
                    {
                        // The item is the current one of this playlist; rewind it
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);

                        if (cacheService != null) { cacheService.setProgress(playlist.getUri(itemIndex), 0); }
                        updated = true;
                    }
                    else if (cacheService != null)
                    {
                        cacheService.setProgress(playlist.getUri(itemIndex), 0);
                        updated = true;
                    }

                    if (updated)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();

                        if (adapter != null) { adapter.notifyDataSetChanged(); return true; }
                    }
                }
                break;
            case CONTEXT_MENU_GROUP_CACHE_DELETE:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(itemIndex);

                    if (audioItem != null)
                    {
                        // Deletes the cached file through the bound service or, when unbound,
                        // through a DELETE intent.
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                        return true;
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio331029_activity_title);

        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);

        if (viewStub != null)
        {
            viewStub.setLayoutResource(R.layout.music_controls);
            // View.NO_ID keeps the id the inflated layout already has.
            viewStub.setInflatedId(View.NO_ID);
            View inflatedView = viewStub.inflate();

            if (inflatedView == null) { viewStub.setVisibility(View.GONE); }
        }

        // Need to recreate the click events when the layout stub is replaced
        if (playButton == null) { playButton = (ImageButton) findViewById(R.id.play); }
        if (playButton != null) { playButton.setOnClickListener(this); }
        if (pauseButton == null) { pauseButton = (ImageButton) findViewById(R.id.pause); }
        if (pauseButton != null) { pauseButton.setOnClickListener(this); }
        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null) { imageButton.setOnClickListener(this); }
        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null) { imageButton.setOnClickListener(this); }
        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null) { imageButton.setOnClickListener(this); }
        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null) { imageButton.setOnClickListener(this); }

        // RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Fetched once; channelId starts at -1.
        if (channelId == -1)
        {
            channelId = AppInfo.getAppId(this);
        }

        boolean trackInfoPending;

        if (savedInstanceState != null)
        {
            trackInfoPending = savedInstanceState.getBoolean(TRACK_INFO_SHOWING_KEY);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(TRACK_INFO_LAST_BAD_HTML_KEY);

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_GETTING_KEY);
            // A lookup in progress at save time counts as pending, which makes the playlist load
            // below use a max age of 0.
            if (trackInfoItem != null) { trackInfoPending = true; }

            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);

            if (statusText != null)
            {
                setTrackTitle(statusText);
            }

            progressActive = savedInstanceState.getBoolean(PROGRESS_ACTIVE_KEY);
            refreshNeeded = savedInstanceState.getBoolean(REFRESH_NEEDED_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }
        else
        {
            trackInfoPending = false;
        }

        // Auto-play of track 0 is allowed only on a launch without saved state.
        needsFirstRefresh = savedInstanceState == null;

        // When the manager is not already loading, a load is requested or the playlist built now;
        // otherwise this screen waits for its broadcast and only restores the menu flags and
        // animation.
        if (!Audio331029_PlaylistManager.isLoading(this))
        {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331029_track_types, R.array.Audio331029_track_files);

            if (playlistExpandable)
            {
                // Request the saved playlist to load asynchronously
                refreshNeeded = true;

                long maxAgeMillis;

                // While track info is showing or pending, a max age of 0 is passed instead of a
                // day.
                if (showingTrackInfo || trackInfoPending)
                {
                    maxAgeMillis = 0L;
                }
                else
                {
                    // Accept a saved playlist up to a day old
                    maxAgeMillis = 86400000L;
                }

                requestPlaylistLoad(maxAgeMillis);
            }
            else
            {
                // Build the playlist from the resources right away
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio331029/playlist_810944_633959_331029";
                // withResources returns the expander used for the rest of the setup, so the
                // remaining settings go on that returned object.
                Playlist.PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio331029_track_files, R.array.Audio331029_track_titles, R.array.Audio331029_track_descriptions, R.array.Audio331029_track_types);
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getSavedShuffleMode();
                resourceExpander.repeatMode = getSavedRepeatMode();
                resourceExpander.className = getClass().getName();
                playlist = resourceExpander.build();

                refreshList();
            }
        }
        else
        {
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331029_track_types, R.array.Audio331029_track_files);
                refreshNeeded = playlistExpandable;
            }

            // The manager is already expanding, so the animation runs until its broadcast arrives.
            if (Audio331029_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null)
        {
            rotation = display.getRotation();
        }

        // -1 means no swatch color yet, so colors come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override public final void onCancel(DialogInterface dialogInterface)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            case DIALOG_TRACK_INFO_LOADING:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    // Cancelling the spinner cancels the lookup and removes the dialog, so the
                    // next request builds a fresh one; with no task running only the dialog
                    // closes.
                    @Override public final void onCancel(DialogInterface dialogInterface)
                    {
                        if (trackInfoTask != null)
                        {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_TRACK_INFO_LOADING);
                        }
                    }
                });

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuVisible)
        {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null)
            {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareItem != null)
                {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (refreshNeeded)
        {
            // Hook up refreshItem object to this item so we can animate it
            refreshItem = menu.findItem(R.id.refresh);

            // If we're supposed to be showing progress animation, start it
            if (progressActive) { startRefreshAnimation(); }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();

        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        trackInfoItem = null;

        audioService = null;
        if (blinkTimer != null)
        {
            blinkTimer.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean eventHandled;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                eventHandled = true;
                break;
            // Saves the list position, then rebuilds the playlist from resources.
            case R.id.refresh:
                savePlaylistPosition();
                requestPlaylistExpand();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                eventHandled = true;
                break;
            case R.id.repeat_mode_all:
                if (playlist != null)
                {
                    // Repeat entries act only with a playlist; without one the superclass gets the
                    // item.
                    applyRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    eventHandled = true;
                }
                else
                {
                    eventHandled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.OFF, null);
                    eventHandled = true;
                }
                else
                {
                    eventHandled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null)
                {
                    applyRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    eventHandled = true;
                }
                else
                {
                    eventHandled = false;
                }
                break;
            case R.id.share:
            {
                // Prefers the service's now-playing text unless it is empty or the no_track
                // string, appending the uri for a remote item; without a service track it
                // describes the current row, and when both give nothing it names the app.
                String message = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String audioTitle = audioService.getNowPlayingText();

                    if (audioTitle != null && audioTitle.length() > 0 && !audioTitle.equals(getString(R.string.no_track)))
                    {
                        message = getString(R.string.listening_to, audioTitle);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();

                    if (audioItem != null && audioItem.isRemote())
                    {
                        if (message.length() > 0) { message += " "; }
                        message += audioItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    message = describeItem(playlist.getCurrentItem());
                }

                if (message.length() == 0)
                {
                    message = getString(R.string.listening_to, AppInfo.getAppName(this, channelId));
                }

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(shareIntent);
                eventHandled = true;
                break;
            }
            case R.id.shuffle_mode_off:
                applyShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                eventHandled = false;
                break;
            case R.id.shuffle_mode_on:
                applyShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                eventHandled = false;
                break;
            case R.id.stop:
                if (audioService != null)
                {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(serviceIntent);
                }
                eventHandled = true;
                break;
            default:
                eventHandled = false;
                break;
        }

        if (!eventHandled)
        {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaylistPosition();
        retainingInstance = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
            case DIALOG_TRACK_INFO:
            {
                // Nothing to fill when the dialog is not meant to show or has no view.
                if (!showingTrackInfo || trackInfoView == null) { break; }

                TextView titleTextView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleTextView != null)
                {
                    titleTextView.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) { textView.setText(trackInfoArtist); textView.setVisibility(View.VISIBLE); }
                }
                else
                {
                    if (headerView != null) { headerView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) { textView.setText(trackInfoAlbum); textView.setVisibility(View.VISIBLE); }
                }
                else
                {
                    if (headerView != null) { headerView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) { textView.setText(trackInfoYear); textView.setVisibility(View.VISIBLE); }
                }
                else
                {
                    if (headerView != null) { headerView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null) { textView.setText(trackInfoShoutcast); textView.setVisibility(View.VISIBLE); }
                }
                else
                {
                    if (headerView != null) { headerView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }

                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (headerView != null) { headerView.setVisibility(View.VISIBLE); }
                    if (lineView != null) { lineView.setVisibility(View.VISIBLE); }
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                        if (scrollView != null)
                        {
                            // Wait until the layout has been drawn to restore the scroll position
                            scrollView.post(new Runnable() {
                                @Override public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (headerView != null) { headerView.setVisibility(View.GONE); }
                    if (lineView != null) { lineView.setVisibility(View.GONE); }
                    if (textView != null) { textView.setVisibility(View.GONE); }
                }
                break;
            }
            case DIALOG_TRACK_INFO_LOADING:
            {
                // Starts the metadata fetch for trackInfoItem when the loading dialog is prepared.
                // Every branch ends in showTrackInfo or in one of the track-info helpers.
                final AudioItem item = trackInfoItem;

                if (item != null)
                {
                    // Live streams fetch stream metadata with a Downloader whose result goes to
                    // Audio331029$16; a url equal to lastBadHtml skips straight to the dialog with
                    // empty metadata.
                    if (item.type.isLiveStream())
                    {
                        // Only query the stream metadata if this url isn't known to fail
                        if (isNewBadHtml(item.uri))
                        {
                            trackInfoItem = item;

                            Downloader downloader = new Downloader(new Audio331029$16(this, item));
                            trackInfoTask = downloader;
                            downloader.execute(new String[]{item.uri});
                            return;
                        }

                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    // Other items use the Audio331029$17 listener for both the asset and the
                    // remote lookup.
                    trackInfoItem = item;

                    Audio331029$17 listener = new Audio331029$17(this, item);

                    // Bundled assets are opened from the assets folder, under folder when it
                    // is set. For example, folder "audio" and file "a.mp3" give "audio/a.mp3".
                    if (item.isAsset())
                    {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(listener);
                        trackInfoTask = assetInfoTask;

                        try
                        {
                            String fileName = item.uri;
                            String folder = (playlist != null) ? playlist.folder : null;
                            String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
                            assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        }
                        catch (IOException e)
                        {
                            // If the asset cannot be opened, the lookup is dropped and
                            // Audio331029$18 is posted to the handler to run on the main thread.
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null)
                            {
                                handler.post(new Audio331029$18(this, item));
                            }
                            return;
                        }
                    }

                    // Anything that is not an asset is looked up from its uri by RemoteInfoTask.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(listener);
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(new String[]{item.uri});
                    return;
                }

                // No item to fetch, so remove the spinner and tell the failure. The removal is
                // posted so it happens after this preparation returns.
                if (handler != null)
                {
                    handler.post(new Audio331029$19(this));
                }
                break;
            }
            default:
                break;
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem item = menu.findItem(R.id.shuffle_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                MenuItem modeItem = subMenu.findItem(getSavedShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
                        ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on);
                if (modeItem != null) { modeItem.setChecked(true); }
            }
        }

        item = menu.findItem(R.id.repeat_mode);

        if (item != null)
        {
            SubMenu subMenu = item.getSubMenu();

            if (subMenu != null)
            {
                int menuItemId;

                switch (getSavedRepeatMode())
                {
                    case ONE_TRACK:
                        menuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        menuItemId = R.id.repeat_mode_off;
                        break;
                }

                item = subMenu.findItem(menuItemId);
                if (item != null) { item.setChecked(true); }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) // If the request was canceled, the result array is empty
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM_SOUND:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.refresh();

            PlaylistStatus status = Audio331029_PlaylistManager.readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
            {
                requestPlaylistExpand();
                return;
            }

            if (status == PlaylistStatus.SAVED)
            {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)
        {
            outState.putParcelable(TRACK_INFO_GETTING_KEY, trackInfoItem);
        }

        outState.putString(TRACK_INFO_LAST_BAD_HTML_KEY, lastBadHtml);

        outState.putBoolean(TRACK_INFO_SHOWING_KEY, showingTrackInfo);

        // If the dialog is showing, remember its scroll position
        if (showingTrackInfo && trackInfoView != null)
        {
            View v = trackInfoView.findViewById(R.id.scrollview);
            if (v != null)
            {
                trackInfoScrollY = v.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }

        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        outState.putBoolean(PROGRESS_ACTIVE_KEY, progressActive);
        outState.putBoolean(REFRESH_NEEDED_KEY, refreshNeeded);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);

        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!(serviceBound || bindingPending))
        {
            bindingPending = true;
            Intent audioServiceIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null)
        {
            // Service events: state, now-playing text, position, track change and error.
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) { registerReceiver(audioReceiver, filter); }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) { registerReceiver(ringtoneReceiver, filter); }
        }

        if (playlistReceiver == null)
        {
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) { registerReceiver(playlistReceiver, filter); }
        }

        syncPlaybackUi();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio331029_PlaylistManager.isSaving(this))
        {
            savePlaylistToDisk();
        }

        if (cacheSyncTask != null) { cacheSyncTask.cancel(true); cacheSyncTask = null; }

        if (serviceBound)
        {
            unbindService( playbackConnection );
            serviceBound = false;
            bindingPending = false;
        }

        if (audioReceiver != null) { unregisterReceiver(audioReceiver); audioReceiver = null; }
        if (ringtoneReceiver != null) { unregisterReceiver(ringtoneReceiver); ringtoneReceiver = null; }
        if (playlistReceiver != null) { unregisterReceiver(playlistReceiver); playlistReceiver = null; }

        // A null titleView lets syncPlaybackUi take the title from the service next time.
        titleView = null;

        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int colorPrimary, int textColor)
    {
        if (colorPrimary != -1)
        {
            toolbarColor = colorPrimary;
            LinearLayout layoutView = (LinearLayout) findViewById(R.id.music_controls);
            if (layoutView != null) { layoutView.setBackgroundColor(toolbarColor); }
        }

        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
        // Intentionally does nothing
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColors(int swatchColor)
    {
        if (swatchColor == -1)
        {
            // Use the toolbar theme's color, if themed
            int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0)
            {
                accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarThemeId));
            }
        }
        else
        {
            accentColor = swatchColor;
        }

        iconTint = accentColor;

        // Use the specified icon tint color, if themed
        int toolbarThemeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);

        if (toolbarThemeId != 0)
        {
            iconTint = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarThemeId), accentColor);
        }

        // Playback buttons
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) { imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) { imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }

        // Title Text color
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) { textView.setTextColor(accentColor); }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) { textView.setTextColor(accentColor); }

        // Icon tints
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) { imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) { imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) { imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN); }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) { imageView.setColorFilter(iconTint, PorterDuff.Mode.SRC_IN); }

        // Time total color
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) { textView.setTextColor(accentColor); }
    }

    /**
     * First step of setting a sound when writing settings is not allowed: remembers the request,
     * then on OK opens the system screen to grant it for this package, and onActivityResult
     * continues from there. Cancel and back drop the request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int id) {
                switch (id)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                        startActivityForResult(intent, WRITE_SETTINGS_PERMISSION_REQUEST);
                        break;
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the type after checking, in
     * order, that external storage is mounted, a playlist exists, the row is valid, it is not a
     * live stream, and, for a ringtone, telephony exists. Each failed check shows a toast instead.
     * Example: a ringtone request on a device with PHONE_TYPE_NONE gets
     * unable_to_set_ringtone_on_wifi, while a notification request goes ahead.
     */
    private void setAsSound(int itemIndex, int soundType)
    {
        String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;

                if (audioItem != null)
                {
                    if (audioItem.type.isLiveStream())
                    {
                        String notifyText = getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType));
                        Toast.makeText(this, notifyText, Toast.LENGTH_LONG).show();
                    }
                    else if (hasTelephony() || soundType != RingtoneManager.TYPE_RINGTONE)
                    {
                        Intent updatePreferencesIntent = new Intent(this, SetRingtoneService.class);
                        updatePreferencesIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", audioItem);
                        updatePreferencesIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        updatePreferencesIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", soundType);
                        startService(updatePreferencesIntent);
                    }
                    else
                    {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi , Toast.LENGTH_LONG).show();
                    }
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
        else
        {
            String notifyText = getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType));
            Toast.makeText(this, notifyText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Readable name for the three RingtoneManager types used here; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType)
    {
        int stringResourceId;

        switch (soundType)
        {
            case RingtoneManager.TYPE_NOTIFICATION:
                stringResourceId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                stringResourceId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_ALARM:
                stringResourceId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return getString(stringResourceId);
    }

    /**
     * Registered in onStart for the ringtone service's set and error broadcasts.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action))
            {
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles Audio331029_PlaylistManager results. A loaded or expanded playlist replaces
     * playlist, takes the saved modes, is matched to the service's track by syncServicePlaylist
     * and bound to the list; NOT_LOADED falls back to expanding from resources, and an ERROR whose
     * status is ERROR_EXPANDING stops the refresh animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before playlist is replaced: true when the service exists and holds no
                // playlist or one the same as the old list. Example: a service holding another
                // screen's playlist gives false, so it is not switched.
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist loadedPlaylist = Audio331029_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null)
                {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();
                    // A loaded list is written back to disk at once.
                    savePlaylistToDisk();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    syncPlaybackUi();

                    // Restores the paused cue when the service is paused on this playlist.
                    if (audioService != null && isPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                    {
                        startBlinking();
                    }
                }
                return;
            }

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No usable saved playlist, so it is rebuilt from the resources.
                requestPlaylistExpand();
                return;
            }

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                boolean updateService = !(audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getSavedRepeatMode();
                Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
                Playlist expandedPlaylist = Audio331029_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null)
                {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateModeIcons();

                    if (updateService)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // Stopped whether or not a playlist came back.
                stopRefreshAnimation();
                return;
            }

            if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331029.PlaylistManager.broadcast.ERROR".equals(action))
            {
                // The ERROR broadcast names a PlaylistStatus; only ERROR_EXPANDING has a visible
                // effect here.
                String statusExtra = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");

                if (statusExtra != null)
                {
                    switch (PlaylistStatus.valueOf(statusExtra))
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Cache broadcasts need no handling here
        }
    }

    /**
     * Reacts to AudioService broadcasts, all ignored unless the service holds this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();

            // Only react to events for this playlist
            if (!isPlaylistPlaying()) { return; }

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action))
            {
                String stateExtra = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);

                // Preparing shows the new title and the pause button and zeroes the progress;
                // Stopped clears progress and, if a title other than no_track shows, the title;
                // Playing resyncs the controls; Paused shows the play button and blinks the time.
                switch (AudioService.PlaybackState.valueOf(stateExtra))
                {
                    case Preparing:
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        syncPlaybackUi();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the rows so they reflect the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // The position extra is in the seek bar's milliseconds; 0 when missing.
                    int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(timeFor(position));
                }
                return;
            }

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");

                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // stopped and the title shows something other than no_track; for example stopped,
                // title Song, new text X gives an empty title.
                if (nowPlayingText != null && nowPlayingText.length() != 0)
                {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = "";
                    }
                }
                else
                {
                    nowPlayingText = getString(R.string.no_track);
                }

                setTrackTitle(nowPlayingText);
                return;
            }

            if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)
                    && "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action))
            {
                // An error message replaces the title; a TRACK_CHANGED broadcast changes nothing
                // here.
                String errorMessage = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Background pass that brings the cache service's records in line with this playlist and the
     * service's playback. The activity field must be set before execute, since doInBackground
     * reads the playlist, both services and the cached-file check through it.
     */
    final class CacheSyncTask
            extends AsyncTask<Object, Object, Object>
    {
        Audio331029 activity;

        @Override
        protected final Object doInBackground(Object[] params)
        {
            boolean cacheChanged = false;

            if (activity.playlist != null && activity.cacheService != null)
            {
                boolean cacheEnabled = CacheSettings.isCacheEnabled();
                boolean startDownloads = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null)
                {
                    // When the service holds another playlist, atPlaylistTrack is false, so the
                    // current-row marking below is skipped for every row.
                    boolean atPlaylistTrack = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = atPlaylistTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int audioItemCount = activity.playlist.size();

                    for (int i = 0; i < audioItemCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) { continue; }

                        String uri = audioItem.uri;
                        boolean atCurrent = audioItem.isSameAs(currentItem);

                        if (activity.cacheService.isKnown(uri))
                        {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A record marked cached loses the mark when caching is off or its
                            // file is gone. Example: cached true with caching disabled gives
                            // setCached(uri, false).
                            if (cacheItem.cached && !(cacheEnabled && activity.isCachedFileOnDisk(uri)))
                            {
                                activity.cacheService.setCached(uri, false);
                                cacheChanged = true;
                            }

                            CacheItem.CacheState state = cacheItem.state;

                            // With auto-download on, queued cacheable non-live items start
                            // downloading; otherwise a row marked playing or streaming that is not
                            // the current track of this playlist is set to STOPPED.
                            if (startDownloads && state == CacheItem.CacheState.QUEUED)
                            {
                                // Do not try to download live streams
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream())
                                {
                                    activity.cacheService.download(audioItem.uri, false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!atPlaylistTrack || !atCurrent))
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                cacheChanged = true;
                            }
                        }

                        // The current row takes the service's state: STREAMING or PLAYING while it
                        // plays, PAUSED while paused; a stopped service changes nothing for it and
                        // does not count as a change.
                        if (atPlaylistTrack && atCurrent)
                        {
                            if (activity.audioService.isPlaying())
                            {
                                if (activity.audioService.isStreaming())
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                }
                                else
                                {
                                    activity.cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                            }
                            else if (activity.audioService.isPaused())
                            {
                                activity.cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                            }
                            else
                            {
                                continue;
                            }

                            cacheChanged = true;
                        }
                    }
                }
                else
                {
                    // Without a service only the cached marks are checked.
                    int audioItemCount = activity.playlist.size();

                    for (int i = 0; i < audioItemCount && !isCancelled(); i++)
                    {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) { continue; }

                        String uri = audioItem.uri;

                        if (activity.cacheService.isKnown(uri) && activity.cacheService.getItem(uri).cached
                                && !(cacheEnabled && activity.isCachedFileOnDisk(uri)))
                        {
                            activity.cacheService.setCached(uri, false);
                            cacheChanged = true;
                        }
                    }
                }
            }

            return new Boolean(cacheChanged);
        }

        @Override
        protected final void onCancelled()
        {
        }

        /**
         * Runs after the pass and redraws the list only when something changed and the task was
         * not cancelled.
         */
        @Override
        protected final void onPostExecute(Object result)
        {
            Boolean cacheChanged = (Boolean) result;

            if (!isCancelled() && cacheChanged && activity.recyclerView != null)
            {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) { adapter.notifyDataSetChanged(); }
            }
        }
    }
}
