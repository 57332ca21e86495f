/*
 * Runs a playlist player screen: it shows the playlist's tracks in a RecyclerView through
 * PlaylistAdapter and drives playback by sending intents to AudioService, while reading the
 * service's state through a bound ServiceConnection and its broadcasts. The playlist is either
 * built straight from resource arrays or obtained from Audio331036_PlaylistManager, which loads,
 * expands and saves it and answers through PlaylistManagerReceiver; mergePlaylist then hands the
 * new list to the service without losing its current track. onStart binds the player and registers
 * three receivers, and onStop undoes both and saves the list, so code that uses the service must
 * cope with a null or unbound service. Shuffle and repeat choices are persisted in a named
 * preferences file and re-read by loadShuffleMode and loadRepeatMode whenever icons, menus or new
 * playlists need them. Context menu entries carry the track index as their item id and the action
 * as their group id.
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
 * The activity is its own click listener for the transport buttons and its own row-click and
 * context-menu listener for PlaylistAdapter, so every user action arrives in onClick, onItemClick,
 * onCreateItemContextMenu or onContextItemSelected.
 */
public class Audio331036 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;
    /**
     * -1 means not yet resolved; onCreate replaces it with AppInfo.getAppId, and the share
     * fallbacks pass it to AppInfo.getAppName.
     */
    int themeId = -1;

    /**
     * Last text given to setTrackTitleText, kept even when the title view is missing; it is saved
     * as "StatusText" and compared with the no_track string to decide whether a stop should blank
     * the title.
     */
    private String statusText;
    private int toolbarColor;
    private PlaylistManagerReceiver playlistReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * bindRequested is set as soon as bindService is called, before the connection arrives, so
     * onStart does not bind twice; onStop resets it together with serviceBound, but only when the
     * bind had completed.
     */
    private boolean bindRequested = false;
    private boolean serviceBound = false;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private AudioService audioService;
    /**
     * True only when onCreate ran without saved state; whichever of refreshTrackList and
     * onServiceConnected first sees both a playlist and a service may start track 0, and then
     * clears it so this auto-load happens at most once.
     */
    private boolean needsInitialLoad;
    /**
     * Set while the activity hands over a non-configuration instance and cleared again in onPause.
     */
    private boolean retainingConfig;
    /**
     * Compared with a stream URI by isNewBadHtml to decide whether a live stream's metadata is
     * fetched; carried across recreation in the saved state. Being volatile, a value written on
     * one thread is seen by the others.
     */
    volatile String lastBadHtml;
    /**
     * Kept so onStop can cancel a running sync pass.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Whether the track list comes from the playlist manager rather than straight from resource
     * arrays; it gates the file save in onStop and the reload in onRestart, and survives
     * recreation as "PlaylistIsExpandable".
     */
    private boolean playlistExpandable;

    /**
     * The persisted REPEAT_MODE string wins over the playlist's and the service's own mode, so the
     * user's last choice is reapplied to every new playlist; a missing key yields OFF. valueOf
     * throws IllegalArgumentException if the stored text is not a RepeatMode constant name. The
     * fallback chain below runs only when no preferences object is returned.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.RepeatMode repeatMode = prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    @Override
    public void onItemClick(final int trackIndex) {
        // A negative index, such as RecyclerView.NO_POSITION (-1) for a row that is no longer
        // bound, is dropped before it can reach playTrack.
        if (trackIndex < 0) {
            return;
        }
        playTrack(trackIndex);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int i) {
        // Each entry's item id is the track index and its group id is the action;
        // onContextItemSelected decodes both, so new entries must keep that pairing. A missing
        // playlist or an invalid index leaves the menu empty.
        if (playlist == null || !playlist.isValidIndex(i)) {
            return;
        }
        AudioItem track = playlist.getItem(i);
        // Track info is offered only for a real item; a null slot still gets a generic header so
        // the menu is not untitled.
        if (track != null) {
            contextMenu.setHeaderTitle(track.title);
            contextMenu.add(MENU_GROUP_06_INFO, i, 0, R.string.audio_context_menu_track_info);
        } else {
            contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        // The ringtone entry also needs a phone radio, the same condition setRingtoneFromItem
        // checks before setting a ringtone.
        if (ringtoneAllowed && hasPhoneRadio()) {
            contextMenu.add(MENU_GROUP_01_RINGTONE, i, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            contextMenu.add(MENU_GROUP_02_NOTIFICATION, i, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            contextMenu.add(MENU_GROUP_03_ALARM, i, 0, R.string.audio_context_menu_alarm_sound);
        }
        // shareAllowed starts false, so this entry appears only if that field is changed.
        if (shareAllowed) {
            contextMenu.add(MENU_GROUP_04_SHARE, i, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * Background pass that reconciles AudioCacheService records with the playlist and the live
     * player state, returning a Boolean that tells onPostExecute whether rows must be redrawn.
     * There is no constructor for the activity field; it must be assigned before execute, since
     * every step dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        Audio331036 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean hasChanges = false;
            // Both the playlist and a connected cache service are needed; without them no record
            // is touched and the result is false.
            if (activity.playlist != null && activity.cacheService != null) {
                // When caching is disabled, fileExists below is always false, so every record
                // still flagged as cached is reset to not cached whether or not its file remains.
                boolean autoClearCache = CacheSettings.isCacheEnabled();
                boolean autoQueueDownloads = CacheSettings.isAutoDownloadEnabled();
                if (activity.audioService != null) {
                    // When the service is playing a different list, a placeholder from
                    // AudioItem.empty() stands in for the current track; the live-status block at
                    // the bottom of the loop also requires isMyPlaylist, so a track of another
                    // list is never marked as playing here.
                    boolean isMyPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = isMyPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numTracks = activity.playlist.size();
                    // isCancelled is checked before each track, so cancel(true) from onStop ends
                    // the pass between tracks rather than after the whole list.
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            boolean isCurrentTrack = item.isSameAs(currentItem);
                            if (activity.cacheService.isKnown(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                // A record claiming a cached file whose file is gone is corrected;
                                // for example a track cached earlier and then deleted from storage
                                // shows as not cached after this pass.
                                if (cacheItem.cached) {
                                    boolean fileExists = autoClearCache && activity.isCachedFileAvailable(trackUri);
                                    if (!fileExists) {
                                        activity.cacheService.setCached(trackUri, false);
                                        hasChanges = true;
                                    }
                                }
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads are started only when auto-download is on, and
                                // never for live streams or items that are not cacheable; both
                                // trailing flags of download are false here.
                                if (autoQueueDownloads && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.download(item.uri, false, false);
                                    }
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!isMyPlaylist || !isCurrentTrack) {
                                        activity.cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                        hasChanges = true;
                                    }
                                }
                            }
                            // For the service's current track of this list the mark follows the
                            // player: STREAMING or PLAYING while playing, PAUSED when paused; a
                            // stopped player leaves the record as it is.
                            if (isMyPlaylist && isCurrentTrack) {
                                CacheItem.CacheState cacheState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        cacheState = CacheItem.CacheState.STREAMING;
                                    } else {
                                        cacheState = CacheItem.CacheState.PLAYING;
                                    }
                                    activity.cacheService.setStatus(trackUri, cacheState);
                                    hasChanges = true;
                                } else if (activity.audioService.isPaused()) {
                                    cacheState = CacheItem.CacheState.PAUSED;
                                    activity.cacheService.setStatus(trackUri, cacheState);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the cached-file check runs, because there is
                    // no play status to reconcile.
                    int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String trackUri = item.uri;
                            if (activity.cacheService.isKnown(trackUri)) {
                                CacheItem cacheItem = activity.cacheService.getItem(trackUri);
                                if (cacheItem.cached) {
                                    boolean fileExists = autoClearCache && activity.isCachedFileAvailable(trackUri);
                                    if (!fileExists) {
                                        activity.cacheService.setCached(trackUri, false);
                                        hasChanges = true;
                                    }
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            // Boxed so the untyped AsyncTask can return it; onPostExecute casts it back.
            return new Boolean(hasChanges);
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean hasChanges = (Boolean) result;
            // A cancelled pass or a missing list view skips the redraw; notifyDataSetChanged
            // rebinds every row so changed cache marks become visible.
            if (!isCancelled() && hasChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }
    }

    /**
     * Connection for AudioService; playTrack also binds with it when a play is requested before
     * the first bind has completed.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder) iBinder;
            // The binder carries the service in serviceReference; once stored here, every service
            // call in the activity goes through audioService.
            audioService = (AudioService) binder.serviceReference.get();
            serviceBound = true;
            // The controls are refreshed at once, because AudioServiceReceiver drops broadcasts
            // while audioService is still null and isPlaylistPlaying returns false.
            updateSeekBar();
            // A paused service starts the blinking time display, the same cue the Paused broadcast
            // gives.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist playlist2 = audioService.getPlaylist();
                if (playlist2 != null && playlist2.size() != 0) {
                    // If the service already holds a non-empty list that isSameAs ours, the
                    // activity adopts the service's instance so both share one object with its
                    // current index and state, and the adapter is repointed to it.
                    if (playlist.isSameAs(playlist2)) {
                        playlist = playlist2;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(playlist2);
                        }
                    }
                } else {
                    // A service with no list or an empty one receives ours, with start position 0
                    // and autoplay off so binding alone does not start playback.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                // On a fresh launch, track 0 is loaded when the service is stopped, or paused on
                // some other playlist; a service playing or paused on this list is left alone.
                // needsInitialLoad is cleared either way.
                if (needsInitialLoad) {
                    boolean isMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !isMyPlaylist)) {
                        playTrack(0);
                    }
                    needsInitialLoad = false;
                }
            }
            // Icons follow the persisted modes rather than the service's, since loadShuffleMode
            // and loadRepeatMode read preferences first.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    /**
     * Connection for AudioCacheService; on connect the service is kept and queueSave is called
     * with this screen's cache file name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            cacheService = (AudioCacheService) ((ServiceBinder) iBinder).serviceReference.get();
            cacheBound = true;
            cacheService.queueSave("Audio331036_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            cacheTask = null;
        }
    };
    protected RecyclerView recyclerView;

    /**
     * Builds "title (album, artist, year)" from whichever parts are non-empty, joined by ", "; for
     * example title "Song", no album, artist "Band" and year "1999" give "Song (Band, 1999)". The
     * local named genre holds the item's year. An item without a title falls back to its URI
     * alone, and a null item, or one with neither, leaves an empty argument. The result always
     * goes through the listening_to format string.
     */
    private String describeNowPlaying(AudioItem audioItem) {
        String statusText = "";
        if (audioItem != null) {
            String desc = audioItem.title;
            if (desc != null && desc.length() > 0) {
                String album = audioItem.album;
                String artist = audioItem.artist;
                String genre = audioItem.year;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveGenre = genre != null && genre.length() > 0;
                if (haveAlbum || haveArtist || haveGenre) {
                    desc = desc + " (";
                    if (haveAlbum) {
                        desc = desc + album;
                        if (haveArtist) {
                            desc = desc + ", " + artist;
                        }
                        if (haveGenre) {
                            desc = desc + ", " + genre;
                        }
                    } else if (haveArtist) {
                        desc = desc + artist;
                        if (haveGenre) {
                            desc = desc + ", " + genre;
                        }
                    } else if (haveGenre) {
                        desc = desc + genre;
                    }
                    desc = desc + ")";
                }
                // The URI is appended after the parenthesised details, separated by a space, so a
                // shared remote track carries its address.
                if (audioItem.isRemote()) {
                    if (desc.length() > 0) {
                        desc = desc + " ";
                    }
                    desc = desc + audioItem.uri;
                }
                statusText = desc;
            } else {
                desc = audioItem.uri;
                if (desc != null && desc.length() > 0) {
                    statusText = audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, statusText);
    }

    /**
     * Stores the request before any check so the rationale dialog, the runtime permission callback
     * and onActivityResult can all resume it. Without WRITE_EXTERNAL_STORAGE the method only asks
     * for it, using requestType (1, 2 or 3) as the request code so onRequestPermissionsResult
     * knows which sound to set; with the permission the sound is set at once and the pending pair
     * is cleared.
     */
    private void requestAndSetSound(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        int permissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            // When Android asks for a rationale, the user first confirms in a dialog; OK requests
            // the permission, while Cancel, back or any other button forgets the pending request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(
                                                Audio331036.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // With no rationale needed the system prompt appears directly, and the pending
                // pair stays set until onRequestPermissionsResult clears it.
                ActivityCompat.requestPermissions(
                        this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
            return;
        }
        // Group ids map one-to-one onto RingtoneManager types; any other type, share included,
        // falls through without action.
        switch (requestType) {
        case MENU_GROUP_01_RINGTONE:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
            break;
        case MENU_GROUP_02_NOTIFICATION:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case MENU_GROUP_03_ALARM:
            setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
            break;
        default:
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Text for the track info dialog: filled by populateTrackInfo, drawn by onPrepareDialog and
     * saved with the instance state so the dialog survives recreation.
     */
    String trackTitle;
    String trackAlbum;
    String trackArtist;
    String trackYear;
    String trackShoutcast;
    String trackDescription;

    /**
     * Fills the track info fields read by onPrepareDialog. The empty-info check is by identity
     * with TrackMetadata.empty(). Artist, album and year are always cleared, so those sections stay
     * hidden.
     */
    private void populateTrackInfo(AudioItem item, TrackMetadata info) {
        if (info == null || info == TrackMetadata.empty()) {
            trackTitle = item.title;
            trackShoutcast = "";
        } else {
            String newline = System.getProperty("line.separator");
            trackTitle = item.title;
            if (info.getSongTitle().length() > 0) {
                // Two separators leave a blank line between the item title and the stream's song
                // title, so "Morning Show" and "Song A" become "Morning Show", an empty line, then
                // "Song A".
                trackTitle += newline;
                trackTitle += newline + info.getSongTitle();
            }
            String status = getString(R.string.metadata_status_offline);
            // A non-zero status reads as online; zero keeps the offline text.
            if (info.status != 0) {
                status = getString(R.string.metadata_status_online);
            }
            // Five lines: status, current and unique listeners, peak, maximum and bitrate, each
            // built from a format string.
            trackShoutcast = status
                    + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + newline + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + newline + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + newline + getString(R.string.metadata_bitrate, info.bitrate);
        }
        trackArtist = "";
        trackAlbum = "";
        trackYear = "";
        trackDescription = item.description;
    }

    /**
     * True while the track info dialog is meant to be visible; cleared by its OK and cancel
     * handlers, saved across recreation, and used in onCreate to make the playlist load use a
     * maximum age of 0.
     */
    boolean showingTrackInfo;

    /**
     * pendingItem is the track whose info is being fetched and pendingTask the running lookup;
     * both are cleared when a result is shown, when the loading dialog is cancelled, and
     * pendingTask is cancelled on destroy.
     */
    AudioItem pendingItem;
    TrackInfoTask pendingTask;

    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // Clears the pending lookup first, then posts the dialog switch to the handler created
        // with the activity, so callbacks from task threads touch dialogs on the activity's
        // thread. The progress dialog is removed rather than dismissed so a later showDialog
        // builds a fresh one, and the scroll resets so new info opens at its top.
        pendingTask = null;
        pendingItem = null;
        Handler handler = this.handler;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_LOAD_TRACK_INFO);
                    populateTrackInfo(item, info);
                    trackInfoScroll = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (Audio331036$16 to $19) take on this screen:
     * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets the
     * finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    static void handleTrackMetadata(Audio331036 activity, AudioItem item, TrackMetadata info) {
        activity.showTrackInfo(item, info);
    }

    static void resetTrackInfo(Audio331036 activity) {
        activity.pendingTask = null;
        activity.pendingItem = null;
    }

    static void scrollTrackInfoToTop(Audio331036 activity) {
        activity.trackInfoScroll = 0;
    }

    /**
     * Only SHUFFLE keeps the current drawable and takes the active tint; SEQUENTIAL and any other
     * constant restore the plain shuffle icon with the inactive tint. A missing view means nothing
     * happens, and a null mode throws from the switch.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;
            switch (shuffleMode) {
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
     * The activity's list is shuffled first, then the service's list only if its order differs
     * from ours, so a service list already in the same order is not reordered a second time. The
     * mode is saved with commit, which writes synchronously, and a toast appears only for a
     * non-empty message; the menu paths pass null.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        Playlist serviceList = null;
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
                    (playlist == null || !serviceList.hasSameOrder(playlist))) {
                serviceList.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getAppPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Every handled mode ends with the SRC_IN tint at the bottom: OFF inactive, ONE_TRACK and
     * ALL_TRACKS active, with ONE_TRACK switching to the repeat-one icon. The colorPrimary filter
     * set for ALL_TRACKS is replaced by that final tint. Any other constant gets the plain icon
     * with the inactive tint.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;
            switch (repeatMode) {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                color = inactiveColor;
                break;
            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                color = activeColor;
                break;
            case ONE_TRACK:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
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
     * The service is updated before the local list, so both carry the same mode even when they are
     * different objects; then the icon, the persisted REPEAT_MODE and an optional toast follow.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getAppPrefs();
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
     * The same listener handles OK and Cancel, so it has to switch on the button id; back or an
     * outside tap reaches the cancel listener instead.
     */
    private void showConfirmDialog(String message,
            DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Pause is shown only while playing and while the service holds this playlist; otherwise play
     * is shown, so a service busy with another list still offers play here. Both buttons are
     * looked up lazily in case they were missing earlier.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean podcastPlaying = playing && isPlaylistPlaying();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (podcastPlaying) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (podcastPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for a non-null value that differs from lastBadHtml; null never counts as new.
     */
    private boolean isNewBadHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * The cheap conditions are checked before the file system is touched; a missing service or an
     * empty URI counts as not available.
     */
    private boolean isCachedFileAvailable(String trackUri) {
        return cacheService != null && trackUri != null && trackUri.length() > 0
                && new File(cacheService.getPath(trackUri)).exists();
    }

    /**
     * -1 in either field means no ringtone request is waiting.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;

    /**
     * Group ids for context menu entries; 1 to 3 also serve as permission request codes in
     * requestAndSetSound and onRequestPermissionsResult, so they must stay distinct from
     * REQUEST_WRITE_SETTINGS.
     */
    private static final int MENU_GROUP_01_RINGTONE = 1;
    private static final int MENU_GROUP_02_NOTIFICATION = 2;
    private static final int MENU_GROUP_03_ALARM = 3;
    private static final int MENU_GROUP_04_SHARE = 4;
    private static final int MENU_GROUP_06_INFO = 6;
    private static final int MENU_GROUP_11_DOWNLOAD = 11;
    private static final int MENU_GROUP_12_ENQUEUE = 12;
    private static final int MENU_GROUP_13_CANCEL = 13;
    private static final int MENU_GROUP_14_PLAY = 14;
    private static final int MENU_GROUP_15_PLAY_ITEM = 15;
    private static final int MENU_GROUP_16_PAUSE = 16;
    private static final int MENU_GROUP_17_STOP = 17;
    private static final int MENU_GROUP_18_ERASE = 18;
    private static final int MENU_GROUP_19_DELETE = 19;

    private Playlist playlist;

    private PlaylistLoadTask cacheTask;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both start at the same value and are replaced by applyThemeColors in onCreate and whenever
     * the toolbar swatch arrives.
     */
    private int activeColor = -536870913;
    private int inactiveColor = -536870913;

    private void setTotalTimeText(String timeString) {
        // Looked up lazily; a layout without the total-time view is tolerated.
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeString);
        }
    }

    /**
     * One Toast instance is reused with new text, so a new message replaces the one on screen;
     * null or empty messages are dropped.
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
     * OK opens the system screen for modifying system settings for this package; its result lands
     * in onActivityResult under REQUEST_WRITE_SETTINGS, which resumes the pending request through
     * requestAndSetSound. Cancel, back or any other button forgets it.
     */
    private void requestAndSetWriteSettings(final int requestType, final int trackIndex) {
        pendingRequestType = requestType;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                            startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestType = -1;
                            pendingTrackIndex = -1;
                            break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private Toast toast = null;

    /**
     * Gives the service a newly loaded list while keeping the track it is on. With no service
     * list, newList is handed over directly. When the service's list neither equals ours nor
     * isSameAs newList, the service is left untouched. Otherwise the current index is carried over
     * or found again, e.g. "b.mp3" moved from index 3 to 5 gives indexOf 5; then the state is
     * copied and the service takes newList at position 0.
     */
    private void mergePlaylist(Playlist newList) {
        if (audioService == null || newList == null) {
            return;
        }
        Playlist oldList = audioService.getPlaylist();
        if (oldList != null) {
            Playlist.prepare();
            if (!oldList.isEqualTo(playlist)) {
                if (!oldList.isSameAs(newList)) {
                    return;
                }
                int newPosition = oldList.getCurrentIndex();
                // The old index is reused only if the item there is the one the service reports as
                // current; otherwise the playing item is looked up in newList, first as an item
                // and then by URI.
                if (newPosition == -1 || !AudioItem.areSame(oldList.getItem(newPosition), audioService.getCurrentItem())) {
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        newPosition = newList.indexOf(audioItem);
                        if (newPosition == -1) {
                            newPosition = newList.indexOfUri(audioItem.uri);
                        }
                    } else {
                        newPosition = -1;
                    }
                }
                // An index of -1 or one outside newList is not applied, so newList keeps its own
                // current index.
                if (newList.isValidIndex(newPosition)) {
                    newList.setCurrentIndex(newPosition);
                }
            }
            newList.playbackState = audioService.getState();
        }
        audioService.setPlaylist(newList);
        audioService.startPosition = 0;
    }

    /**
     * -1 means the active color comes from the toolbar theme's text color; any other value is used
     * directly, and if -1 is passed with no toolbar theme the previous active color stays. The
     * inactive color is derived from it through the toolbar theme, or equals it when the attribute
     * is missing. Transport buttons and time and title text take the active color; shuffle and
     * repeat take the inactive one until updateShuffleIcon or updateRepeatIcon recolour them.
     */
    private void applyThemeColors(int color) {
        int toolbarTheme;
        if (color == -1) {
            toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            activeColor = color;
        }
        inactiveColor = activeColor;
        toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }
        final ImageView playButton = (ImageView) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView pauseButton = (ImageView) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(activeColor);
        }
        final TextView currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) {
            currentTimeView.setTextColor(activeColor);
        }
        final ImageView prevButton = (ImageView) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView nextButton = (ImageView) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTimeView = (TextView) findViewById(R.id.time_total);
        if (totalTimeView != null) {
            totalTimeView.setTextColor(activeColor);
        }
    }

    /**
     * Checks run in order: external storage mounted, a playlist, a valid index, not a live stream,
     * and a phone radio when the type is a ringtone; each failure shows a long toast and stops.
     * The work itself is handed to SetRingtoneService with the item, the playlist folder and the
     * type; SetRingtoneReceiver is registered for its broadcasts.
     */
    private void setRingtoneFromItem(int trackIndex, int type) {
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            Toast
                    .makeText(
                            this,
                            getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (playlist == null) {
            Toast
                    .makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        AudioItem audioItem = null;
        if (playlist.isValidIndex(trackIndex)) {
            audioItem = playlist.getItem(trackIndex);
        }
        if (audioItem == null) {
            Toast
                    .makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG)
                    .show();
            return;
        }
        if (audioItem.type.isLiveStream()) {
            Toast
                    .makeText(
                            this,
                            getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG)
                    .show();
            return;
        } else if (!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast
                    .makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                    .show();
            return;
        }
        final Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", audioItem);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    private void setCurrentTimeText(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    /**
     * The index is applied to the playlist, but the item to play is read through the adapter, so
     * recyclerView must exist. Nothing plays before the service reference is set. The service gets
     * this playlist with autoplay off, then a play intent carrying TRACK_INDEX; if the connection
     * is not up yet, the same intent is used to bind.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(trackIndex) : null;
        if (item != null) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null,
                        this, audioService.getClass());
                serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", trackIndex);
                startService(serviceIntent);
                // Clearing the cached title view makes the next updateSeekBar look it up again and
                // fetch the service's now-playing text, since it only does that when titleView is
                // null.
                titleView = null;
                if (!serviceBound) {
                    bindRequested = true;
                    Audio331036.this.bindService(
                            serviceIntent, playerConnection,
                            0 | Context.BIND_AUTO_CREATE);
                } else {
                    updateSeekBar();
                }
            }
        }
    }

    private static String getEventName() {
        final String className = "Audio";
        final String lowerCase = className.toLowerCase();
        return (lowerCase + "_event");
    }

    private String getRingtoneTypeName(int type) {
        // Only the three RingtoneManager types are accepted; anything else throws
        // IllegalArgumentException.
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);
        case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);
        case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
    }

    private void setTrackTitleText(String trackTitle) {
        // statusText is updated even when the view can't be found, so saved state and the Stopped
        // handling see the latest title.
        statusText = trackTitle;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(trackTitle);
        }
    }

    /**
     * Registers a bare playlist spec with path, persisted modes and class name as the manager's
     * current playlist, then asks Audio331036_PlaylistManager to expand it from the four resource
     * arrays and save the result as Audio331036_playlist.json. The refresh spinner shown at the
     * end is hidden when PLAYLIST_EXPANDED or an ERROR_EXPANDING status reaches
     * PlaylistManagerReceiver.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.action.EXPAND",
                null, getApplicationContext(), Audio331036_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio331036/playlist_810944_633959_331036";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = this.getClass().getName();
        Audio331036_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331036_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331036_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331036_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331036_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331036_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        showRefreshAction();
    }

    /**
     * The adapter is created once, with the activity given as the first three constructor
     * arguments and the row layout; later calls only swap its playlist. The list then scrolls to
     * the position savePlaylistState stored under "listIndex", or 0. On a fresh launch with both a
     * playlist and a bound service, track 0 is loaded when the service is stopped or paused on
     * another list, the same rule onServiceConnected applies.
     */
    private void refreshTrackList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(
                    new PlaylistAdapter(
                            this,
                            this,
                            this,
                            playlist,
                            R.layout.audio_list_row_audio331036));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
        if (needsInitialLoad && playlist != null && audioService != null) {
            boolean isMyPlaylist = playlist.isSameAs(audioService.getPlaylist());
            boolean loadNow = false;
            if (audioService.isStopped()) {
                loadNow = true;
            } else if (audioService.isPaused() && !isMyPlaylist) {
                loadNow = true;
            }
            if (loadNow) {
                playTrack(0);
            }
            needsInitialLoad = false;
        }
    }


    /**
     * Shuffle and repeat modes live in this named file, so every reader in this class sees one
     * value; the list position is stored separately through getPreferences, which is private to
     * this activity class.
     */
    private SharedPreferences getAppPrefs() {
        return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Same order as loadRepeatMode: the persisted PLAYLIST_MODE first, defaulting to SEQUENTIAL;
     * valueOf throws for an unknown stored name.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getAppPrefs();
        Playlist.ShuffleMode mode = prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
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
     * Stores the first fully visible row, or 0 when none is (NO_POSITION), together with the
     * playlist's playback state name and current index; commit writes synchronously, so the values
     * are on disk before the method returns.
     */
    private void savePlaylistState() {
        if (layoutManager != null) {
            int visibleItemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            int itemIndex = (visibleItemIndex == RecyclerView.NO_POSITION) ?  0 : visibleItemIndex;
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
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
     * True whenever the service holds this playlist, whether it is playing, paused or stopped;
     * false with no service or no playlist.
     */
    private boolean isPlaylistPlaying() {
        if (audioService == null) {
            return false;
        }
        if (playlist == null) {
            return false;
        }
        Playlist list = audioService.getPlaylist();
        boolean podcastPlaying = playlist.isSameAs(list);
        return podcastPlaying;
    }

    /**
     * Each tick copies the service position to the seek bar and time text, then re-posts itself
     * one second (1000 ms) later only while the service is playing, so the loop ends on the first
     * tick after playback stops. A position of -1 shows "0:00".
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    private boolean blinkOn = false;

    /**
     * Each tick flips the current-time view between visible and invisible as the paused cue; it
     * does nothing while the view has not been looked up.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Forces the view back to visible so stopping mid-blink never leaves the time hidden.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Before Android 6.0 (API 23) writing system settings needs no runtime grant, so true is
     * reported.
     */
    private boolean canWriteSystemSettings() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * A missing TelephonyManager is treated as having a radio; only PHONE_TYPE_NONE counts as
     * none.
     */
    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If the options menu is not built yet, startProgressWhenReady defers the spinner to
     * onCreateOptionsMenu.
     */
    private void showRefreshAction() {
        boolean startProgressLater = true;
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            startProgressLater = false;
        }
        startProgressWhenReady = startProgressLater;
    }

    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Also clears the deferred flag so a later menu build does not show the spinner again.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Looks the seek bar up on every call because onStop drops the cached reference. It is
     * disabled when the service is absent or on another list; otherwise range, position, times and
     * title are taken from the service and the one-second progress loop starts if it is playing. A
     * new change listener is installed on each call; a user drag seeks only while this list is in
     * the service, though the time text follows the thumb either way.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            boolean enable = true;
            if (audioService == null || !isPlaylistPlaying()) {
                enable = false;
                seekBar.setEnabled(enable);
                return;
            }
            seekBar.setEnabled(enable);
            if (audioService.hasTrack()) {
                // The seek bar range is the track duration, so progress and seekTo use the same
                // units as getPosition.
                seekBar.setMax(audioService.getDuration());
                // The title is refreshed from the service only after titleView was cleared by
                // playTrack or onStop; otherwise the current statusText stays.
                String trackTitle = statusText;
                if (titleView == null) {
                    trackTitle = audioService.getNowPlayingText();
                    setTrackTitleText(trackTitle);
                }
                int currentPosition = audioService.getPosition();
                String timeString = "0:00";
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeString = TimeFormatter.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                }
                setCurrentTimeText(timeString);
                int totalDuration = audioService.getDuration();
                timeString = "0:00";
                // -1 from getDuration shows "0:00" instead of a formatted negative time.
                if (totalDuration != -1) {
                    timeString = TimeFormatter.format(totalDuration);
                }
                setTotalTimeText(timeString);
                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                seekBar.setProgress(0);
            }
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        if (isPlaylistPlaying()) {
                            audioService.seekTo(progress);
                        }
                        setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Handles replies from the playlist manager: loaded and expanded lists are installed, a
     * missing saved list triggers expansion, and an expansion error hides the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // keep is decided before playlist is replaced: true when the service has no list
                // or holds the old one, false with no service, so the guarded setPlaylist below
                // never runs on a null service.
                boolean keep = false;
                if (audioService == null) {
                    keep = false;
                } else if (audioService.getPlaylist() == null) {
                    keep = true;
                } else {
                    keep = audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio331036_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    // The persisted modes are applied to the new list before it is merged, so the
                    // service sees the user's choices rather than the stored file's.
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    // A loaded list is written back through the manager; the expanded branch skips
                    // this because expandPlaylist already asked the manager to save after
                    // expanding.
                    savePlaylistToFile();
                    if (keep) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    if (audioService != null && isPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a usable saved list, the list is rebuilt by expansion from the resource
                // arrays.
                expandPlaylist();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean keep = false;
                if (audioService == null) {
                    keep = false;
                } else if (audioService.getPlaylist() == null) {
                    keep = true;
                } else {
                    keep = audioService.getPlaylist().isSameAs(playlist);
                }
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                Playlist newPlaylist = Audio331036_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    if (keep) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                hideRefreshAction();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.ERROR".equals(action)) {
                // A missing status extra is ignored and an unknown name makes valueOf throw. Only
                // ERROR_EXPANDING changes the screen, by hiding the spinner; save and load errors
                // leave it as it is.
                String statusString = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                if (statusString == null) {
                    return;
                }
                PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                switch (status) {
                case ERROR_EXPANDING:
                    hideRefreshAction();
                    break;
                case ERROR_SAVING:
                    break;
                case ERROR_LOADING:
                    break;
                default:
                    break;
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Updates the controls from AudioService broadcasts, but only while the service holds this
     * playlist; news about another list is dropped first.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlaylistPlaying()) {
                return;
            }
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                int playerTypeIndex = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                // A missing STATE extra makes valueOf throw NullPointerException, and an unknown
                // name IllegalArgumentException.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(stateName);
                switch (playbackState) {
                // Preparing resets the bar and time to zero, shows the pause button and the new
                // now-playing title, and stops any blinking.
                case Preparing:
                    if (audioService != null) {
                        setTrackTitleText(audioService.getNowPlayingText());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null) {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;
                // Stopped resets the controls; the title is blanked unless it is null or already
                // the no_track text, which is kept.
                case Stopped:
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                    if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                        break;
                    }
                    setTrackTitleText("");
                    break;
                case Playing:
                    updateSeekBar();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;
                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;
                default:
                    break;
                }
                // Rows are redrawn after every state change so per-track play marks follow the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position defaults to 0 when the extra is missing.
                    int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped, real text is replaced
                // by "" unless the title already reads no_track; for example, stopped with title
                // "Song A" and incoming "Song B", the title becomes empty.
                String nowPlayingText = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitleText(nowPlayingText);
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                // A null message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitleText(errorMessage);
                }
            }
        }
    }

    /**
     * Scroll offset of the track info dialog; captured on save, reset when new info is shown, and
     * restored after layout in onPrepareDialog.
     */
    int trackInfoScroll;

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * All three sound types are offered by default; share is not.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;

    private boolean shareAllowed = false;

    private LinearLayoutManager layoutManager;

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331036_activity_title);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    private boolean showShareAction = false;
    private int rotation = -1;
    private final Handler handler = new Handler();

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    private static NavigationHelper parentChecker = new NavigationHelper();

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only REQUEST_WRITE_SETTINGS is handled here. If the grant now holds and a request is
        // pending, requestAndSetSound continues it and may still ask for storage permission;
        // otherwise the request is forgotten. The superclass always receives the result too.
        switch (requestCode) {
        case REQUEST_WRITE_SETTINGS:
            if (canWriteSystemSettings()) {
                if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                    requestAndSetSound(pendingRequestType, pendingTrackIndex);
                }
            } else {
                pendingRequestType = -1;
                pendingTrackIndex = -1;
            }
            break;
        default:
            break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Request code for the system write-settings screen; kept apart from the permission codes 1 to
     * 3.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        // Play resends this playlist to the service and plays its current index, or 0 without a
        // playlist, with player type 0.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startPosition = 0;
                final Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = 0;
                if (playlist != null) {
                    trackIndex = playlist.getCurrentIndex();
                }
                serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", trackIndex);
                int playerTypeIndex = 0;
                serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", playerTypeIndex);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop only send the service action; the button changes follow from the
            // STATE_CHANGED broadcast.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // With the service on this list, prev and next go to the service; otherwise only the
            // local list's cursor moves and the rows redraw, and nothing starts playing.
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio331036.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlaylistPlaying()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio331036.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE based on the persisted mode, not the
            // playlist's field.
            Playlist.ShuffleMode shuffleMode = loadShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its own toast.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {
            case OFF:
                repeatMode = Playlist.RepeatMode.ONE_TRACK;
                setRepeatMode(repeatMode, getString(R.string.repeating_current_song));
                break;
            case ALL_TRACKS:
                repeatMode = Playlist.RepeatMode.OFF;
                setRepeatMode(repeatMode, getString(R.string.repeat_is_off));
                break;
            case ONE_TRACK:
                repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                setRepeatMode(repeatMode, getString(R.string.repeating_all_songs));
                break;
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index and the group id the action, as set in
        // onCreateItemContextMenu; an id of -1 is not a track and goes to the superclass. Entries
        // whose precondition fails break out and still return true at the end, so the event counts
        // as handled.
        int trackIndex = item.getItemId();
        if (trackIndex == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
        // Only records the item and opens the loading dialog; onPrepareDialog starts the actual
        // lookup for pendingItem.
        case MENU_GROUP_06_INFO:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    selectedItem.type.isLiveStream();
                    pendingItem = selectedItem;
                    showDialog(DIALOG_LOAD_TRACK_INFO);
                }
            }
            return true;
        // The write-settings grant is obtained first; requestAndSetSound then checks storage
        // permission before setting the sound.
        case MENU_GROUP_01_RINGTONE:
            if (ringtoneAllowed) {
                if (canWriteSystemSettings()) {
                    requestAndSetSound(MENU_GROUP_01_RINGTONE, trackIndex);
                } else {
                    requestAndSetWriteSettings(MENU_GROUP_01_RINGTONE, trackIndex);
                }
                return true;
            }
            break;
        case MENU_GROUP_02_NOTIFICATION:
            if (notificationAllowed) {
                if (canWriteSystemSettings()) {
                    requestAndSetSound(MENU_GROUP_02_NOTIFICATION, trackIndex);
                } else {
                    requestAndSetWriteSettings(MENU_GROUP_02_NOTIFICATION, trackIndex);
                }
                return true;
            }
            break;
        case MENU_GROUP_03_ALARM:
            if (alarmAllowed) {
                if (canWriteSystemSettings()) {
                    requestAndSetSound(MENU_GROUP_03_ALARM, trackIndex);
                } else {
                    requestAndSetWriteSettings(MENU_GROUP_03_ALARM, trackIndex);
                }
                return true;
            }
            break;
        case MENU_GROUP_04_SHARE:
            if (shareAllowed) {
                Intent intent = null;
                if (playlist == null) {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                } else {
                    AudioItem selectedItem = playlist.getItem(trackIndex);
                    if (selectedItem == null) {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    } else {
                        // Same text rules as the share option in the options menu for a playlist
                        // item, with the app name as fallback.
                        String title = describeNowPlaying(selectedItem);
                        if (title.length() == 0) {
                            title = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
                        }
                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, title);
                    }
                }
                if (intent != null) {
                    startActivity(intent);
                }
                return true;
            }
            break;
        // Download and enqueue both skip live streams and non-cacheable items; without a bound
        // cache service the request goes out as a DOWNLOAD intent whose AUTOPLAY extra is true
        // here and false for enqueue, matching the last argument passed to download.
        case MENU_GROUP_11_DOWNLOAD:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, true);
                        } else {
                            final Intent serviceIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                            startService(serviceIntent);
                        }
                        getEventName();
                        getActivityTitleForAnalytics();
                    }
                }
            }
            return true;
        case MENU_GROUP_12_ENQUEUE:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    if (selectedItem.isCacheable() && !selectedItem.type.isLiveStream()) {
                        if (cacheService != null) {
                            cacheService.download(selectedItem.uri, false, false);
                        } else {
                            final Intent serviceIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", selectedItem.uri);
                            serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                            startService(serviceIntent);
                        }
                    }
                }
            }
            return true;
        // Cancelling needs a bound cache service; otherwise nothing happens.
        case MENU_GROUP_13_CANCEL:
            if (playlist != null && cacheService != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    cacheService.cancelDownload(selectedItem.uri);
                }
            }
            return true;
        case MENU_GROUP_14_PLAY:
        case MENU_GROUP_15_PLAY_ITEM:
            playTrack(trackIndex);
            getEventName();
            getActivityTitleForAnalytics();
            return true;
        // Pause and stop act only when the row is the service's current track of this playlist;
        // other rows break out and return true without effect.
        case MENU_GROUP_16_PAUSE:
            if (audioService == null || playlist == null) {
                break;
            }
            boolean isSameItem = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
            if (!isSameItem) {
                break;
            }
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(pauseIntent);
            return true;
        case MENU_GROUP_17_STOP:
            if (audioService == null || playlist == null) {
                break;
            }
            boolean isSameStopItem = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
            if (!isSameStopItem) {
                break;
            }
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(stopIntent);
            return true;
        // Resets the stored playback progress of the track to 0; for the service's current track
        // it also seeks to 0. Rows redraw only when something was reset.
        case MENU_GROUP_18_ERASE:
            if (audioService == null || playlist == null) {
                break;
            }
            boolean deleteFile = false;
            boolean isSameDeleteItem = (playlist.isSameAs(audioService.getPlaylist())) && playlist.isCurrentIndex(trackIndex);
            if (isSameDeleteItem) {
                audioService.startPosition = 0;
                audioService.setAutoPlay(false);
                audioService.seekTo(0);
                if (cacheService != null) {
                    cacheService.setProgress(playlist.getUri(trackIndex), 0);
                }
                deleteFile = true;
            } else if (cacheService != null) {
                cacheService.setProgress(playlist.getUri(trackIndex), 0);
                deleteFile = true;
            }
            if (deleteFile) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            return true;
        // Deletes the cached file directly, or through a DELETE intent when the cache service is
        // not bound.
        case MENU_GROUP_19_DELETE:
            if (playlist != null) {
                AudioItem selectedItem = playlist.getItem(trackIndex);
                if (selectedItem != null) {
                    if (cacheService != null) {
                        cacheService.deleteCachedFile(selectedItem.uri);
                    } else {
                        final Intent serviceIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", selectedItem.uri);
                        startService(serviceIntent);
                    }
                }
            }
            return true;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_LOAD_TRACK_INFO = 3;
    boolean startProgressWhenReady;
    private boolean needRefreshAction;

    private MenuItem refreshMenuItem;

    /**
     * Builds the controls and the list, restores dialog and title state, and obtains a playlist:
     * built directly from resource arrays when it is not expandable, or requested from
     * Audio331036_PlaylistManager, whose replies PlaylistManagerReceiver handles.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolbarTitle(R.string.Audio331036_activity_title);

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // NO_ID as the inflated id lets the inflated view keep the id from its own layout; a
            // failed inflation hides the stub.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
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
        // The layout must contain R.id.recycler, since the view is used here without a null check.
        this.recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        this.layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (themeId == -1) {
            themeId = AppInfo.getAppId(this);
        }
        // The local also turns true when a track info lookup was in progress, which makes the
        // playlist load below use a maximum age of 0.
        boolean showingTrackInfo = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                showingTrackInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScroll = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitleText(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        // Only a fresh launch may auto-load track 0.
        needsInitialLoad = savedInstanceState == null;
        // A load or expansion already running in the manager is left to finish rather than started
        // again.
        if (!Audio331036_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio331036_track_types, R.array.Audio331036_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Maximum age of the saved playlist: 0 when track info was showing, otherwise
                // 24*60*60*1000 = 86,400,000 ms, one day, which fits in an int before widening to
                // long.
                long maxAgeMillis = (showingTrackInfo || this.showingTrackInfo) ? 0 : 24 * 60 * 60 * 1000;
                startPlaylistLoad(maxAgeMillis);
            } else {
                // A non-expandable list is built synchronously from the four resource arrays, with
                // no round trip through the manager.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio331036/playlist_810944_633959_331036";
                expander = expander.withResources(this, R.array.Audio331036_track_files, R.array.Audio331036_track_titles, R.array.Audio331036_track_descriptions, R.array.Audio331036_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = loadShuffleMode();
                expander.repeatMode = loadRepeatMode();
                expander.className = this.getClass().getName();
                this.playlist = expander.build();
                refreshTrackList();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331036_track_types, R.array.Audio331036_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner for an expansion that is already running.
            if (Audio331036_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            // rotation stays -1 when no display is returned.
            rotation = display.getRotation();
        }
        // -1 makes the colors come from the toolbar theme until onToolbarSwatchReady supplies one.
        applyThemeColors(-1);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    private View trackInfoView;

    @Override
    protected Dialog onCreateDialog(int id) {
        // Managed dialogs: the info view is kept in trackInfoView for onPrepareDialog and for
        // saving its scroll. Cancelling the loading dialog cancels the running lookup and removes
        // the dialog, so the next showDialog creates a new one.
        switch (id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();
        case DIALOG_LOAD_TRACK_INFO:
            final ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public final void onCancel(DialogInterface dialog) {
                    // Cancel does nothing when no lookup was started, for example when the
                    // live-stream path showed info straight away.
                    if (pendingTask != null) {
                        pendingTask.cancel(true);
                        pendingTask = null;
                        pendingItem = null;
                        removeDialog(DIALOG_LOAD_TRACK_INFO);
                    }
                }
            });
            return progressDialog;
        default:
            return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Share becomes an always-shown action only when showShareAction is set, and is removed
        // otherwise. The refresh item is kept only when a refresh action is needed, and a spinner
        // requested before the menu existed is shown now.
        if (showShareAction) {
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
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    @Override
    protected void onDestroy() {
        // Cancels a running info lookup and stops the blinker; unbinding and unregistering the
        // receivers happen in onStop.
        super.onDestroy();
        if (pendingTask != null) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Share builds its text from the service's now-playing text, skipped when it is the
        // no_track text, plus the URI of a remote item; otherwise from the playlist's current
        // item, falling back to the app name. Shuffle choices leave handled false, so the item
        // still goes to the superclass after the mode changes. Repeat choices are handled only
        // when a playlist exists.
        boolean handled = false;
        int id = item.getItemId();
        if (id == R.id.refresh) {
            // The list position is saved first so refreshTrackList can scroll back to it once the
            // expanded list arrives.
            savePlaylistState();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (id == R.id.goto_current_track) {
            // This option only shows a toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (id == R.id.share) {
            String title = "";
            if (audioService != null && audioService.hasTrack()) {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                    title = getString(R.string.listening_to, trackTitle);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isRemote()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += audioItem.uri;
                }
            } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                AudioItem audioItem = playlist.getCurrentItem();
                title = describeNowPlaying(audioItem);
            }
            if (title.length() == 0) {
                title = getString(R.string.listening_to, AppInfo.getAppName(this, themeId));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, title);
            startActivity(intent);
            handled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
            handled = false;
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
            handled = false;
        }
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the list position on every pause so a later create finds it.
        savePlaylistState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // For the info dialog, each section is shown only when its text is non-empty and is hidden
        // with its heading and divider otherwise; populateTrackInfo always leaves artist, album
        // and year empty. The saved scroll is applied in a posted Runnable so it runs after
        // layout, and only when a description is present.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    if (trackTitle != null && trackTitle.length() > 0) {
                        titleText.setText(trackTitle);
                    } else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackArtist != null && trackArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackArtist);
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
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackAlbum != null && trackAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackAlbum);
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
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackYear != null && trackYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackYear);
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
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackShoutcast != null && trackShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackShoutcast);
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
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackDescription != null && trackDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScroll);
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
        } else if (id == DIALOG_LOAD_TRACK_INFO) {
            // Chooses the lookup by item kind: live streams are fetched only when their URI
            // differs from lastBadHtml, otherwise empty metadata is shown at once; assets are read
            // through AssetInfoTask; other items use RemoteInfoTask. Each task is kept in
            // pendingTask so cancelling the dialog or destroying the activity can stop it.
            final AudioItem item = pendingItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    String streamUri = item.uri;
                    boolean isNewUri = isNewBadHtml(streamUri);
                    if (isNewUri) {
                        pendingItem = item;
                        // The Downloader is run on the stream URI and reports through
                        // Audio331036$16 for this item.
                        Downloader task = new Downloader(new Audio331036$16(this, item));
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, TrackMetadata.empty());
                    }
                } else {
                    final Audio331036$17 infoCallback = new Audio331036$17(this, item);
                    pendingItem = item;
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(infoCallback);
                        pendingTask = task;
                        try {
                            // Asset paths are prefixed with the playlist folder when it is set, so
                            // folder "clips" and URI "a.mp3" open "clips/a.mp3".
                            String fileName = item.uri;
                            String playlistFolder = (playlist != null) ? playlist.folder : null;
                            if (playlistFolder != null && !"".equals(playlistFolder)) {
                                fileName = playlistFolder + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(fileName);
                            task.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            pendingTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Audio331036$18(this, item));
                            }
                        }
                    } else {
                        RemoteInfoTask task = new RemoteInfoTask(infoCallback);
                        pendingTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With nothing pending, Audio331036$19 is posted for this activity.
                if (handler != null) {
                    handler.post(new Audio331036$19(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the shuffle and repeat sub-menu entries that match the persisted modes each time
        // the menu is prepared.
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu subMenu = shuffleItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode mode = loadShuffleMode();
                boolean isOn = mode != Playlist.ShuffleMode.SEQUENTIAL;
                int itemId = isOn ? R.id.shuffle_mode_on : R.id.shuffle_mode_off;
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            SubMenu subMenu = repeatItem.getSubMenu();
            if (subMenu != null) {
                int itemId = R.id.repeat_mode_off;
                Playlist.RepeatMode mode = loadRepeatMode();
                switch (mode) {
                case OFF:
                    itemId = R.id.repeat_mode_off;
                    break;
                case ONE_TRACK:
                    itemId = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    itemId = R.id.repeat_mode_all;
                    break;
                }
                MenuItem checkItem = subMenu.findItem(itemId);
                if (checkItem != null) {
                    checkItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Codes 1 to 3 come from requestAndSetSound; a grant sets the sound for the stored track
        // index. The pending pair is cleared in every case, so a denial or a foreign request code
        // also forgets it.
        switch (requestCode) {
        case MENU_GROUP_01_RINGTONE:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
            }
            break;
        case MENU_GROUP_02_NOTIFICATION:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
            }
            break;
        case MENU_GROUP_03_ALARM:
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
            }
            break;
        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only for expandable lists: returning to the screen re-expands when the manager's status
        // is EXPANDED, or reloads a SAVED list with a one-day maximum age.
        if (playlistExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio331036_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24 * 60 * 60 * 1000);
            }
        }
    }

    private void startPlaylistLoad(long maxAgeMillis) {
        // Asks the manager to load Audio331036_playlist.json with the given maximum age;
        // PlaylistManagerReceiver installs a list on PLAYLIST_LOADED and expands on
        // PLAYLIST_NOT_LOADED.
        final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.action.LOAD", null,
                this, Audio331036_PlaylistManager.class);
        String fileName = "Audio331036_playlist.json";
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", fileName);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here mirror those read in onCreate. The dialog scroll is read from the view
        // only while info is showing; otherwise no scroll is stored and onCreate falls back to 0.
        super.onSaveInstanceState(outState);
        if (pendingItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScroll = scrollView.getScrollY();
                    outState.putInt("TrackInfoScrollY", trackInfoScroll);
                }
            }
        }
        outState.putString("TrackInfoTitle", trackTitle);
        outState.putString("TrackInfoAlbum", trackAlbum);
        outState.putString("TrackInfoArtist", trackArtist);
        outState.putString("TrackInfoYear", trackYear);
        outState.putString("TrackInfoShoutcast", trackShoutcast);
        outState.putString("TrackInfoDescription", trackDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Binds AudioService once per start, guarded by bindRequested, and registers the three
        // receivers, each guarded by its null field so a second onStart without onStop registers
        // nothing twice; the controls are refreshed last.
        playerType = PodcastPreferences.getPlayerType(this);
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent startIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START",
                    null, this, AudioService.class);
            // The start action carries player type 0.
            startIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            Audio331036.this.bindService(
                    startIntent, playerConnection,
                    0 | Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, filter);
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
            IntentFilter filter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, filter);
            }
        }
        updateSeekBar();
    }

    private PlayerType playerType = PlayerType.STREAM;

    @Override
    protected void onStop() {
        // Saves the list unless the manager is already saving or expanding, cancels the sync task,
        // unbinds and resets both bind flags so the next onStart binds again, unregisters the
        // receivers, and drops cached views so they are looked up afresh.
        super.onStop();
        if (playlistExpandable && !Audio331036_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylistToFile();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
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
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    private void savePlaylistToFile() {
        final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331036.PlaylistManager.action.SAVE", null,
                this, Audio331036_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                "Audio331036_playlist.json");
        // The manager is given this playlist through setCurrentPlaylist before the SAVE intent is
        // sent, with Audio331036_playlist.json as the file name.
        Audio331036_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor) {
        // -1 as the primary color leaves the controls background unchanged; the dark color then
        // drives applyThemeColors, where -1 again falls back to the toolbar theme.
        if (primaryColor != -1) {
            this.toolbarColor = primaryColor;
            LinearLayout musicControlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControlsLayout != null) {
                musicControlsLayout.setBackgroundColor(toolbarColor);
            }

        }
        applyThemeColors(primaryDarkColor);
    }
}
