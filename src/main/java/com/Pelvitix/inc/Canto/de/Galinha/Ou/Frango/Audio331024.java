/*
 * Runs a music screen that shows one playlist in a RecyclerView, drives playback through a bound
 * AudioService, and mirrors that service's state in play/pause buttons, a seek bar, a blinking
 * time label and a title line. The playlist is built in place from resource arrays, or, when those
 * resources mark it expandable, it is loaded, expanded and saved by the
 * Audio331024_PlaylistManager service. Those results come back as broadcasts and are handed over
 * through the manager's static current playlist. onStart binds the audio service and registers
 * three receivers, and onStop undoes both, so broadcasts only reach the screen while it is
 * started. Shuffle and repeat choices live in shared preferences and are copied into both this
 * screen's playlist and the service's whenever they change, while a long-press on a track sets it
 * as a system sound after two permission steps or opens a track info dialog filled by background
 * lookups.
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
 * The activity is also the click listener for the control buttons. Through refreshTrackList it is
 * also the item-click and context-menu listener of its PlaylistAdapter, so taps on rows arrive in
 * onItemClick and long-presses in onCreateItemContextMenu.
 */
public class Audio331024 extends AndromoActivity 
                         implements View.OnClickListener,
                         PlaylistAdapter.ItemClickListener,
                         PlaylistAdapter.ContextMenuListener
{
        private static boolean sFirstRun = true;
        /**
         * One static helper shared by every instance; isParentReachable asks it whether the parent
         * screen can be reached with the "material" key.
         */
        private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

        /**
         * Registered in onStart for the service's STATE_CHANGED, NOW_PLAYING_TEXT_CHANGED,
         * POSITION_CHANGED, TRACK_CHANGED and ERROR actions and unregistered in onStop. As an
         * inner class it reads and updates the activity's fields directly. TRACK_CHANGED matches
         * none of the branches below, so it has no effect.
         */
        public class AudioServiceReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();
                        // Every broadcast is dropped unless the service's playlist is the same as
                        // this screen's playlist. With no bound service or no playlist yet nothing
                        // below runs, so a state change of some other playlist never touches these
                        // controls.
                        if (isPlayingThisPlaylist() == false)
                                return;
                        if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action))
                        {
                                String stateStr = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                                // The state extra must be the exact name of an AudioService.PlaybackState
                                // constant; valueOf throws on a missing or unknown name.
                                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                                switch (state)
                                {
                                // While a track is being prepared, the title is refreshed from the
                                // service and the pause button is shown. Any blinking left from a
                                // previous pause stops, and the bar and clock restart at zero.
                                case Preparing:
                                        if (audioService != null)
                                                setTitleText(audioService.getNowPlayingText());
                                        updatePlayPauseButtons(true);
                                        stopBlinking();
                                        if (seekBar != null)
                                                seekBar.setProgress(0);
                                        setCurrentTimeText("0:00");
                                        break;
                                // On stop the bar returns to zero and the play button comes back.
                                // The title is blanked unless it already shows the no-track text,
                                // which stays on screen.
                                case Stopped:
                                        resetSeekBar();
                                        updatePlayPauseButtons(false);
                                        stopBlinking();
                                        // statusText holds whatever setTitleText last wrote, so
                                        // this compares against the text on screen rather than
                                        // asking the service.
                                        if ((statusText != null) &&
                                            (statusText.equals(getString(R.string.no_track)) == false))
                                        {
                                                setTitleText("");
                                        }
                                        break;
                                // setupSeekBar reads duration and position from the service and
                                // starts the once-a-second progressUpdater, which keeps the bar
                                // moving between POSITION_CHANGED broadcasts.
                                case Playing:
                                        setupSeekBar();
                                        updatePlayPauseButtons(true);
                                        stopBlinking();
                                        break;
                                // A paused track keeps its position on screen, and the
                                // current-time label starts blinking through blinkTimer. A later
                                // Preparing, Stopped or Playing state stops the blinking.
                                case Paused:
                                        updatePlayPauseButtons(false);
                                        startBlinking();
                                        break;
                                default:
                                        break;
                                }
                                // Redraws every row so the per-track state shown by the adapter
                                // follows the new playback state; the adapter is null until
                                // refreshTrackList has run once.
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null)
                                        adapter.notifyDataSetChanged();
                        }
                        else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action))
                        {
                                // Position updates are ignored until setupSeekBar has found the
                                // bar. The value goes both to the bar and, formatted by
                                // TimeFormatter, to the current-time label; a missing extra reads
                                // as 0.
                                if (seekBar != null)
                                {
                                        int progress = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                                        seekBar.setProgress(progress);
                                        setCurrentTimeText(TimeFormatter.format(progress));
                                }
                        }
                        else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
                        {
                                String nowPlayingText = intent.
                                        getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                                // An empty or missing text turns into the no-track string. A real
                                // text is still replaced by "" when the service is stopped and the
                                // title is not already the no-track string. For example, stopped
                                // with title "Song A" and new text "Song B" leaves the title
                                // blank, while stopped with the no-track string on screen shows
                                // "Song B".
                                if ((nowPlayingText == null) || (nowPlayingText.length() == 0))
                                        nowPlayingText = getString(R.string.no_track);
                                else
                                {
                                        if ((audioService != null) &&
                                            (audioService.getState() ==
                                             AudioService.PlaybackState.Stopped))
                                        {
                                            if ((statusText != null) &&
                                                (statusText.equals(getString(R.string.no_track)) == false))
                                            {
                                                nowPlayingText = "";
                                            }
                                        }
                                }
                                setTitleText(nowPlayingText);
                        }
                        else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action))
                        {
                                // The error text replaces the title line; a broadcast without the
                                // message extra leaves the title as it was.
                                String errorMessage = intent
                                        .getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                                if (errorMessage != null)
                                        setTitleText(errorMessage);
                        }
                }
        }

        public class AudioCacheServiceReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                }
        }

        /**
         * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR actions and
         * unregistered in onStop.
         */
        public class SetRingtoneReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();
                        if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action) == false)
                        {
                                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action);
                        }
                }
        }

        /**
         * Receives the outcome of the LOAD, EXPAND and SAVE intents that loadPlaylist,
         * expandPlaylist and savePlaylist send to Audio331024_PlaylistManager. No playlist is read
         * from the intent; the result is picked up from
         * Audio331024_PlaylistManager.getCurrentPlaylist().
         */
        public class PlaylistManagerReceiver extends BroadcastReceiver
        {
                @Override
                public void onReceive(Context context, Intent intent)
                {
                        String action = intent.getAction();
                        if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
                        {
                                // We update the audio service's playlist but we don't
                                // start playing it.
                                boolean playNewPlaylist = false;
                                // This test runs before the field playlist is replaced, so it
                                // compares the service's playlist with the old one. A service with
                                // no playlist, or with the playlist this screen showed until now,
                                // gets the new one below. A service holding some other playlist is
                                // left alone.
                                if ((audioService != null) &&
                                    ((audioService.getPlaylist() == null) ||
                                     (audioService.getPlaylist().isSameAs(playlist))))
                                {
                                        playNewPlaylist = true;
                                }
                                // Modes come from preferences, so the user's last shuffle and
                                // repeat choice overrides whatever the loaded playlist carried.
                                Playlist.RepeatMode repeatMode = loadRepeatMode();
                                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                                // A null result here means the broadcast changes nothing on
                                // screen.
                                Playlist associatedPlaylist = Audio331024_PlaylistManager.getCurrentPlaylist(); 
                                if (associatedPlaylist != null)
                                {
                                        playlist = associatedPlaylist;
                                        playlist.repeatMode = repeatMode;
                                        playlist.shuffleMode = shuffleMode;
                                        // updateServicePlaylist runs before the redraw so the
                                        // service's current track and playback state are carried
                                        // over into the new playlist first.
                                        updateServicePlaylist(playlist);

                                        refreshTrackList();
                                        updateModeIcons();
                                        // Sends the playlist, now carrying the preference modes,
                                        // back through the manager's SAVE action, which also makes
                                        // it the manager's current playlist again.
                                        savePlaylist();

                                        // audioService is non-null here because playNewPlaylist
                                        // can only be true when it was. The service gets the
                                        // playlist and its start position is reset, without any
                                        // change to autoplay.
                                        if (playNewPlaylist == true)
                                        {
                                                audioService.setPlaylist(playlist);
                                                audioService.startPosition = 0;
                                        }
                                        // Re-enables or disables the seek bar against the new
                                        // playlist, since isPlayingThisPlaylist may now give a
                                        // different answer.
                                        setupSeekBar();
                                        // After a reload the blink is restarted when the service
                                        // is paused on this playlist, matching the Paused branch
                                        // of AudioServiceReceiver.
                                        if ((audioService != null) &&
                                            (isPlayingThisPlaylist() == true) &&
                                            (audioService.getState() == 
                                             AudioService.PlaybackState.Paused))
                                        {
                                                startBlinking();
                                        }
                                }
                        }
                        else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
                        {
                                // When the manager reports that nothing was loaded, the screen
                                // falls back to expanding the playlist from its resources, which
                                // also starts the refresh spinner.
                                expandPlaylist();
                        }
                        else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
                        {
                                // We update the audio service's playlist but we don't
                                // start playing it.
                                boolean playNewPlaylist = false;
                                // Same check as for PLAYLIST_LOADED, again made against the
                                // playlist shown before the replacement.
                                if ((audioService != null) &&
                                    ((audioService.getPlaylist() == null) ||
                                     (audioService.getPlaylist().isSameAs(playlist))))
                                        playNewPlaylist = true;
                                Playlist.RepeatMode repeatMode = loadRepeatMode();
                                Playlist.ShuffleMode shuffleMode = loadShuffleMode();

                                Playlist associatedPlaylist = Audio331024_PlaylistManager.getCurrentPlaylist(); 
                                if (associatedPlaylist != null)
                                {
                                        // Unlike the loaded case there is no savePlaylist call
                                        // here. expandPlaylist already asks the manager to save
                                        // after expanding through SAVE_AFTER_EXPANDING.
                                        playlist = associatedPlaylist;
                                        playlist.repeatMode = repeatMode;
                                        playlist.shuffleMode = shuffleMode;
                                        updateServicePlaylist(playlist);

                                        refreshTrackList();
                                        updateModeIcons();

                                        if (playNewPlaylist == true)
                                        {
                                                audioService.setPlaylist(playlist);
                                                audioService.startPosition = 0;
                                        }
                                }
                                // The spinner is stopped even when no playlist came back, so an
                                // expansion that yields nothing does not leave it running.
                                stopRefreshAnimation();
                        }
                        else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
                        {
                        }
                        else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.ERROR".equals(action))
                        {
                                // The status extra must be a PlaylistStatus constant name; valueOf
                                // throws IllegalArgumentException for any other non-null string.
                                String status = intent
                                        .getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                                if (status != null)
                                {
                                        PlaylistStatus id = PlaylistStatus.valueOf(status);
                                        switch (id)
                                        {
                                        case ERROR_LOADING:
                                                break;
                                        case ERROR_SAVING:
                                                break;
                                        // Only an expansion failure ends the refresh spinner,
                                        // since the spinner is only started for expansions.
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

        /**
         * Background pass that brings the cache service's per-track records in line with the files
         * and with playback. Tracks marked cached lose the mark when caching is off or the file is
         * gone, and queued tracks are downloaded when auto-download is on. Leftover PLAYING or
         * STREAMING states on tracks other than the current one become STOPPED, and the current
         * track takes its status from the service. The activity field must be set before execute,
         * because doInBackground reads it without a null check.
         */
        final class CacheSyncTask extends AsyncTask
        {
                /**
                 * The screen whose playlist, cacheService and audioService fields the task reads
                 * and updates.
                 */
                Audio331024 activity;

                @Override
                protected Object doInBackground(Object... params)
                {
                        // Becomes true as soon as any record changes, which tells onPostExecute to
                        // redraw the list.
                        boolean result = false;
                        if ((activity.playlist != null) &&
                            (activity.cacheService != null))
                        {
                                // Both cache settings are read once per pass, so a change made
                                // while the pass runs only counts on the next pass.
                                boolean cachingEnabled =
                                        CacheSettings.isCacheEnabled();
                                boolean preloadingEnabled =
                                        CacheSettings.isAutoDownloadEnabled();
                                if (activity.audioService != null)
                                {
                                        // When the service holds another playlist, currentTrack is
                                        // AudioItem.empty(), so the current-track checks below
                                        // compare every item with that placeholder instead of the
                                        // service's item.
                                        boolean playingCurrentPlaylist =
                                                activity.playlist.isSameAs(activity.audioService.getPlaylist());
                                        AudioItem currentTrack = playingCurrentPlaylist ?
                                                activity.audioService.getCurrentItem() : AudioItem.empty();
                                        int itemCount = activity.playlist.size();
                                        // isCancelled is checked before each item, so a cancel
                                        // from onStop ends the loop between items rather than in
                                        // the middle of one.
                                        for (int i = 0;
                                             (i < itemCount) && (isCancelled() == false);
                                             ++i)
                                        {
                                                AudioItem item = activity.playlist.getItem(i);
                                                if (item == null)
                                                        continue;
                                                String uri = item.uri;
                                                boolean isCurrentTrack = item.isSameAs(currentTrack);
                                                // Only URIs the cache service already knows have a
                                                // record to fix; unknown ones go straight to the
                                                // current-track check below.
                                                if (activity.cacheService.isKnown(uri) == true)
                                                {
                                                        CacheItem cacheItem =
                                                                activity.cacheService.getItem(uri);
                                                        // A track marked as downloaded loses that mark when
                                                        // caching is off or its file is gone.
                                                        if ((cacheItem.cached == true) &&
                                                            ((cachingEnabled && activity.isCachedFileAvailable(uri)) == false))
                                                        {
                                                                // result is set because this track's row now shows a
                                                                // different cache state.
                                                                activity.cacheService.setCached(uri,
                                                                                                    false);
                                                                result = true;
                                                        }
                                                        CacheItem.CacheState state = cacheItem.state;
                                                        // With auto-download on, a queued track is
                                                        // downloaded unless it is a live stream or not
                                                        // cacheable. The two false flags are the same ones
                                                        // the context menu's group 12 passes.
                                                        if ((preloadingEnabled == true) &&
                                                            (state == CacheItem.CacheState.QUEUED))
                                                        {
                                                                if ((item.isCacheable() == true) && (item.type.isLiveStream() == false))
                                                                {
                                                                        activity.cacheService.download(item.uri,
                                                                                                       false, false);
                                                                }
                                                        }
                                                        else if (((state == CacheItem.CacheState.PLAYING) ||
                                                                  (state == CacheItem.CacheState.STREAMING)) &&
                                                                 ((playingCurrentPlaylist == false) ||
                                                                  (isCurrentTrack == false)))
                                                        {
                                                                // A PLAYING or STREAMING status on anything other
                                                                // than the service's current track of this playlist
                                                                // is stale and becomes STOPPED. For example, after
                                                                // the service moves from track 2 to track 3, track
                                                                // 2's leftover PLAYING record is reset here.
                                                                activity.cacheService.setStatus(uri,
                                                                                               CacheItem.CacheState.STOPPED);
                                                                result = true;
                                                        }
                                                }
                                                // Runs whether or not the URI was known above, so
                                                // the current track ends the pass with the service's
                                                // live status. That status is STREAMING or PLAYING
                                                // while playing and PAUSED while paused, and it is
                                                // left unchanged when stopped.
                                                if ((playingCurrentPlaylist == true) &&
                                                    (isCurrentTrack == true))
                                                {
                                                        if (activity.audioService.isPlaying() == true)
                                                        {
                                                                if (activity.audioService.isStreaming() == true)
                                                                {
                                                                        activity.cacheService.setStatus(uri,
                                                                                                       CacheItem.CacheState.STREAMING);
                                                                }
                                                                else
                                                                {
                                                                        activity.cacheService.setStatus(uri,
                                                                                                       CacheItem.CacheState.PLAYING);
                                                                }
                                                                result = true;
                                                        }
                                                        else if (activity.audioService.isPaused() == true)
                                                        {
                                                                activity.cacheService.setStatus(uri,
                                                                                               CacheItem.CacheState.PAUSED);
                                                                result = true;
                                                        }
                                                }
                                        }
                                }
                                else
                                {
                                        // Without a bound audio service there is no current track,
                                        // so only the cached-file check runs.
                                        int itemCount = activity.playlist.size();
                                        for (int i = 0;
                                             (i < itemCount) && (isCancelled() == false);
                                             ++i)
                                        {
                                                AudioItem item = activity.playlist.getItem(i);
                                                if (item == null)
                                                        continue;
                                                String uri = item.uri;
                                                if ((activity.cacheService.isKnown(uri) == true) &&
                                                    (activity.cacheService.getItem(uri).cached == true) &&
                                                    ((cachingEnabled && activity.isCachedFileAvailable(uri)) == false))
                                                {
                                                        activity.cacheService.setCached(uri,
                                                                                            false);
                                                        result = true;
                                                }
                                        }
                                }
                        }
                        else if (activity.playlist != null)
                        {
                                AudioCacheService service = activity.cacheService;
                        }
                        // Boxed so the AsyncTask's Object result can carry it to onPostExecute.
                        return new Boolean(result);
                }

                @Override
                protected void onCancelled()
                {
                }

                @Override
                protected void onPostExecute(Object syncResult)
                {
                        // If the cache state of one or more tracks was changed above 
                        // then the track list needs to be refreshed.
                        Boolean changes = (Boolean)syncResult;
                        // A cancelled pass never redraws the list, even if it changed records
                        // before stopping.
                        if ((isCancelled() == false) && (changes.booleanValue() == true))
                        {
                                if (activity.trackList != null)
                                {
                                        RecyclerView.Adapter adapter =
                                                activity.trackList.getAdapter();
                                        if (adapter != null)
                                                adapter.notifyDataSetChanged();
                                }
                        }
                }
        }

        /**
         * Built with the no-argument constructor, so it posts to the looper of the thread that
         * constructs the activity, the main thread. showTrackInfo and the track-info lookups post
         * their UI work through it.
         */
        private final Handler uiHandler = new Handler();
        private Toast messageToast = null;
        /**
         * These are only start values. applyThemeColors replaces activeColor when a color or a
         * toolbar theme is available, and it always sets inactiveColor from activeColor.
         */
        private int activeColor = 0xdfffffff;
        private int inactiveColor = 0xdfffffff;

        /**
         * The last text given to setTitleText, kept even when the title view is missing. It is
         * saved as "StatusText", and the receiver compares it with the no-track string.
         */
        private String statusText;

        /**
         * serviceBinding is set when bindService is called and serviceBound when the connection
         * arrives. onStart binds only when both are false, and onStop clears both after unbinding.
         */
        private boolean serviceBound = false;

        /**
         * Taken from the binder in onServiceConnected and cleared in onDestroy;
         * onServiceDisconnected leaves it set and only clears serviceBound.
         */
        private AudioService audioService;
        private boolean serviceBinding = false;
        private AudioServiceReceiver serviceReceiver;

        /**
         * Set by cacheConnection. CacheSyncTask and the cache menu groups need cacheService, and
         * several of those groups start AudioCacheService with an intent instead when it is null.
         */
        private boolean cacheConnected;
        private AudioCacheService cacheService; 
        /**
         * Cancelled and dropped in onStop.
         */
        private CacheSyncTask cacheSyncTask;

        private SetRingtoneReceiver ringtoneReceiver;

        private PlaylistManagerReceiver playlistReceiver;

        /**
         * These flags decide which long-press entries onCreateItemContextMenu adds and which of
         * them onContextItemSelected acts on. shareInMenu decides whether the share action stays
         * in the options menu.
         */
        private boolean ringtoneAllowed = true;
        private boolean notificationAllowed = true;
        private boolean alarmAllowed = true;
        private boolean shareAllowed = false;
        private boolean shareInMenu = false;
        /**
         * The muted toolbar color last given to onToolbarSwatchReady, used as the controls'
         * background.
         */
        private int toolbarColor;

        /**
         * Exactly one of these two is visible at a time; updatePlayPauseButtons looks them up
         * lazily and chooses which.
         */
        private ImageButton playButton;
        private ImageButton pauseButton;

        /**
         * Inflated when dialog 2 is created and reused by onPrepareDialog and onSaveInstanceState;
         * it stays null until the first track info is shown.
         */
        private View trackInfoView;

        /**
         * These fields hold the contents of the track info dialog. bindTrackInfo fills them,
         * onPrepareDialog(2) draws them, and the instance state saves them so the dialog can be
         * refilled after the activity is recreated. trackInfoScrollY is the description's scroll
         * offset.
         */
        int trackInfoScrollY;
        String trackInfoTitle;
        String trackInfoAlbum;
        String trackInfoArtist;
        String trackInfoYear;
        String trackInfoShoutcast;
        String trackInfoDescription;
        /**
         * The item whose info is being fetched; non-null means a lookup is pending. It is saved as
         * "GettingTrackInfo", and onCreate treats a restored value as pending track info.
         */
        AudioItem trackInfoItem;
        /**
         * The running lookup task, kept so that cancelling the progress dialog or destroying the
         * activity can cancel it.
         */
        TrackInfoTask trackInfoLoader;
        /**
         * When a stream's URI equals this value, hasNewHtml is false and dialog 3 shows the item
         * without downloading. It is volatile so a write on one thread is seen on another, and it
         * survives recreation under "LastBad7Html".
         */
        volatile String lastBadHtml;

        /**
         * True when the resource arrays mark the playlist as expandable. The playlist then comes
         * from the playlist manager instead of being built in onCreate. It also gets a refresh
         * action, is saved in onStop, and is reloaded or re-expanded in onRestart.
         */
        private boolean playlistExpandable;
        /**
         * True only on a fresh start, not after recreation. The first of refreshTrackList or
         * onServiceConnected that sees both a playlist and a service may start track 0 and then
         * clears the flag, so autoplay happens at most once per fresh start.
         */
        private boolean needsPlaylistLoad;
        private boolean retainingInstance;

        /**
         * -1 until onCreate stores AppInfo.getAppId's result; the share texts use it to get the
         * app name.
         */
        int fallbackTitleRes = -1;

        protected RecyclerView trackList;
        protected LinearLayoutManager trackLayoutManager;
        /**
         * Null until onCreateOptionsMenu finds a refresh item, and null again when the menu drops
         * it. While it is null, startRefreshAnimation only records progressPending.
         */
        private MenuItem refreshMenuItem;

        /**
         * Set when a refresh spinner is requested before the menu exists, so onCreateOptionsMenu
         * can start it later. It is saved so a pending spinner survives recreation.
         */
        private boolean progressPending;
        /**
         * Whether the options menu keeps its refresh action; it is true for expandable playlists.
         */
        private boolean needRefreshAction;
        /**
         * True while the track info dialog is open. The dialog's OK and cancel listeners clear it,
         * and onCreate reads the saved value.
         */
        boolean showingTrackInfo;
        /**
         * The playlist shown in the list. After onServiceConnected finds the same playlist in the
         * service, this field and the service point to one object.
         */
        private Playlist playlist;
        private PlaylistLoadTask pendingTask;
        /**
         * Views looked up on first use and kept. onStop drops seekBar and titleView, and playTrack
         * also drops titleView so the next setupSeekBar rewrites the title from the service.
         */
        private SeekBar seekBar;
        private TextView currentTimeView;
        private TextView totalTimeView;
        private TextView titleView;

        /**
         * The sound setting waiting for a permission: type 1 is ringtone, 2 notification and 3
         * alarm, as in setSoundWithPermission. -1 in both fields means nothing is pending.
         */
        private int pendingPermissionType = -1;
        private int pendingTrackIndex = -1;

        private PlayerType playerType = PlayerType.STREAM;

        private ServiceConnection audioConnection = new ServiceConnection()
        {
                @Override
                public final void onServiceConnected(ComponentName name,
                                                     IBinder service)
                {
                        // The binder is a ServiceBinder whose serviceReference yields the service
                        // object, so the calls below go straight to it rather than through
                        // intents.
                        audioService =
                                (AudioService)((ServiceBinder)service).serviceReference.get();
                        serviceBound = true;
                        // Called once the service is known so the bar shows its position and
                        // duration; the earlier call in onStart ran without a service and left the
                        // bar disabled.
                        setupSeekBar();
                        if (audioService.getState() == AudioService.PlaybackState.Paused)
                                startBlinking();

                        // If the current playlist has tracks check whether the audio
                        // service's playlist is the same playlist. If so, use its playlist.
                        if ((playlist != null) && (audioService != null))
                        {
                                // A service with no tracks receives this playlist with autoplay
                                // off and start position 0, so it is ready to play without
                                // starting anything.
                                Playlist servicePlaylist = audioService.getPlaylist();
                                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                                {
                                        audioService.setPlaylist(playlist);
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay(false);
                                }
                                else
                                {
                                        // When the service already holds the same playlist, its
                                        // instance replaces this screen's, so the current index
                                        // and playback state shown in the list are the service's
                                        // own. The adapter is switched to that instance too.
                                        if (playlist.isSameAs(servicePlaylist) == true)
                                        {
                                                playlist = servicePlaylist;
                                                audioService.startPosition = 0;
                                                audioService.setAutoPlay(false);
                                                PlaylistAdapter adapter = 
                                                        (PlaylistAdapter)trackList.getAdapter();
                                                if (adapter != null)
                                                        adapter.setPlaylist(servicePlaylist);
                                        }
                                }
                                // This is the fresh-start autoplay: track 0 starts when the
                                // service is stopped, or when it is paused on a different
                                // playlist. A service paused on this playlist, or one that is
                                // playing, is left alone. The flag is cleared either way.
                                if (needsPlaylistLoad == true)
                                {
                                        if ((audioService.isStopped() == true) ||
                                            ((audioService.isPaused() == true) &&
                                             (playlist.isSameAs(audioService.getPlaylist()) == false)))
                                        {
                                                playTrack(0);
                                        }
                                        needsPlaylistLoad = false;
                                }
                        }
                        // Icons are drawn from the stored preferences, not from the service.
                        updateModeIcons();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                        // Only the flag is cleared; audioService keeps pointing at the old service
                        // object.
                        serviceBound = false;
                }
        };

        /**
         * Connection for AudioCacheService. onServiceConnected keeps the service object and queues
         * a save under the file name "Audio331024_cache.dat".
         */
        private ServiceConnection cacheConnection = new ServiceConnection()
        {
                @Override
                public final void onServiceConnected(ComponentName name,
                                                     IBinder service)
                {
                        cacheService =
                                (AudioCacheService)((ServiceBinder)service).serviceReference.get();
                        cacheConnected = true;
                        cacheService.queueSave("Audio331024_cache.dat");
                }

                @Override
                public final void onServiceDisconnected(ComponentName name)
                {
                        cacheConnected = false;
                        // pendingTask is dropped together with the cache connection.
                        pendingTask = null;
                }
        };

        /**
         * Each tick flips the current-time label between visible and invisible, and blinkVisible
         * holds the state for the next tick. Ticks before setCurrentTimeText has found the label
         * do nothing.
         */
        private BlinkTimer blinkTimer = new BlinkTimer
                (new Runnable()
                {
                        @Override
                        public final void run()
                        {
                                if (currentTimeView != null)
                                {
                                        currentTimeView.
                                                setVisibility(blinkVisible == true ? View.VISIBLE : View.INVISIBLE);
                                        blinkVisible = !blinkVisible;
                                }
                        }
                });

        private boolean blinkVisible = false;

        /**
         * Moves the seek bar and the current-time label to the service's position. It then reposts
         * itself after 1000 ms only while the service is playing, so the loop ends by itself on
         * pause or stop. A position of -1 is shown as "0:00".
         */
        private Runnable progressUpdater = new Runnable()
        {
                @Override
                public final void run()
                {
                        if (audioService == null)
                                return;
                        if (seekBar != null)
                        {
                                int position = audioService.getPosition();
                                if (position != -1)
                                {
                                        seekBar.setProgress(position);
                                        setCurrentTimeText(TimeFormatter.format(position));
                                }
                                else
                                {
                                        seekBar.setProgress(position);
                                        setCurrentTimeText("0:00");
                                }
                                // The repost goes through the bar itself; once onStop clears
                                // seekBar, the next run skips all of this and does not reschedule.
                                if (audioService.isPlaying() == true)
                                        seekBar.postDelayed(progressUpdater, 1000L);
                        }
                }
        };

        private int displayRotation = -1;

        /**
         * The order of steps matters. The control views are inflated before any lookups, and saved
         * state is restored before the playlist load, because that load reads showingTrackInfo,
         * trackInfoPending and playlistExpandable.
         */
        @Override
        public void onCreate(Bundle savedInstanceState)
        {
                super.onCreate(savedInstanceState);

                setToolbarTitle(R.string.Audio331024_activity_title);

                // The stub is replaced by the music_controls layout. With NO_ID as the inflated
                // id, the inflated root keeps whatever id its layout gives it instead of taking
                // the stub's.
                ViewStub placeHolder = (ViewStub)findViewById(R.id.music_controls);
                if (placeHolder != null)
                {
                        placeHolder.setLayoutResource(R.layout.music_controls);
                        placeHolder.setInflatedId(View.NO_ID);
                        View realView = placeHolder.inflate();
                        // If nothing could be inflated, the placeholder is hidden instead.
                        if (realView == null)
                                placeHolder.setVisibility(View.GONE);
                }

                // The buttons are looked up here and cached; onClick tells all control buttons
                // apart by view id.
                if (playButton == null)
                        playButton = (ImageButton)findViewById(R.id.play);
                if (playButton != null)
                        playButton.setOnClickListener(this);
                if (pauseButton == null)
                        pauseButton = (ImageButton)findViewById(R.id.pause);
                if (pauseButton != null)
                        pauseButton.setOnClickListener(this);

                ImageButton imageButton = (ImageButton)findViewById(R.id.prev);
                if (imageButton != null)
                        imageButton.setOnClickListener(this);
                imageButton = (ImageButton)findViewById(R.id.next);
                if (imageButton != null)
                        imageButton.setOnClickListener(this);
                imageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
                if (imageButton != null)
                        imageButton.setOnClickListener(this);
                imageButton = (ImageButton)findViewById(R.id.indicator_repeat);
                if (imageButton != null)
                        imageButton.setOnClickListener(this);

                // setHasFixedSize lets the list skip re-measuring itself when the adapter's
                // contents change. The layout manager is kept in a field for saving and restoring
                // the scroll position.
                trackList = (RecyclerView)findViewById(R.id.recycler);
                trackList.setHasFixedSize(true);
                trackLayoutManager = new LinearLayoutManager(this);
                trackList.setLayoutManager(trackLayoutManager);

                if (fallbackTitleRes == -1)
                        fallbackTitleRes = AppInfo.getAppId(this);

                // True when the track info dialog was open, or a lookup was pending, before the
                // activity was recreated. It sets the maximum playlist age below to 0.
                boolean trackInfoPending;
                if (savedInstanceState != null)
                {
                        trackInfoPending = savedInstanceState.getBoolean("ShowingTrackInfo");
                        showingTrackInfo = trackInfoPending;
                        // The key must match the one written in onSaveInstanceState.
                        lastBadHtml = savedInstanceState.getString("LastBad7Html");
                        trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
                        // A restored pending item counts as track info pending even when the
                        // dialog itself was not open.
                        if (trackInfoItem != null)
                                trackInfoPending = true;
                        trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
                        trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
                        trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
                        trackInfoYear = savedInstanceState.getString("TrackInfoYear");
                        trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
                        trackInfoDescription = 
                                savedInstanceState.getString("TrackInfoDescription");
                        trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
                        statusText = savedInstanceState.getString("StatusText");
                        // Restores the title line at once, before the service connects and sends
                        // its own text.
                        if (statusText != null)
                                setTitleText(statusText);

                        progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
                        needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
                        playlistExpandable =
                                savedInstanceState.getBoolean("PlaylistIsExpandable");
                }
                else
                        trackInfoPending = false;
 
                // Only a fresh start with no saved state may auto-play the first track; after a
                // recreation the flag stays false.
                needsPlaylistLoad = savedInstanceState == null;
                // While the manager is already loading, no new load is started here.
                if (Audio331024_PlaylistManager.isLoading(this) == false)
                {
                        // The expandable check looks at the resource arrays of track types and
                        // track files.
                        playlistExpandable = Playlist.isExpandable(this,
                                                                   R.array.Audio331024_track_types,
                                                                   R.array.Audio331024_track_files);
                        if (playlistExpandable == true)
                        {
                                needRefreshAction = true;
                                // The maximum age handed to the manager with the LOAD intent;
                                // 86400000 ms is one day. It becomes 0 when the track info dialog
                                // was open or pending before recreation.
                                long maxAge = 86400000L;
                                if (showingTrackInfo || trackInfoPending)
                                        maxAge = 0L;
                                loadPlaylist(maxAge);
                        }
                        else
                        {
                                // A non-expandable playlist is built right here from the resource
                                // arrays with the stored modes, so it is on screen before any
                                // service answers.
                                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                                builder.path = "Audio331024/playlist_810944_633959_331024";
                                Playlist.PlaylistExpander trackBuilder =
                                        builder.withResources(this, R.array.Audio331024_track_files,
                                                          R.array.Audio331024_track_titles,
                                                          R.array.Audio331024_track_descriptions,
                                                          R.array.Audio331024_track_types);
                                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                                trackBuilder.shuffleMode = loadShuffleMode();
                                trackBuilder.repeatMode = loadRepeatMode();
                                // className records this activity's class name in the playlist.
                                trackBuilder.className = getClass().getName();
                                playlist = trackBuilder.build();
                                refreshTrackList();
                        }
                }
                else
                {
                        if (savedInstanceState == null)
                        {
                                playlistExpandable = Playlist.isExpandable(this,
                                                                           R.array.Audio331024_track_types,
                                                                           R.array.Audio331024_track_files);
                                needRefreshAction = playlistExpandable;
                        }
                        // A fresh activity started while an expansion is still running shows the
                        // spinner, or defers it through progressPending until the menu exists.
                        if (Audio331024_PlaylistManager.isExpanding(this) == true)
                                startRefreshAnimation();
                }

                // The hardware volume keys adjust the music stream while this screen is in front.
                setVolumeControlStream(AudioManager.STREAM_MUSIC);

                LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
                AdManager.loadContentAd(this, layout);

                Display d = ((WindowManager)getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
                if (d != null)
                        displayRotation = d.getRotation();

                // -1 tells applyThemeColors to take the colors from the toolbar theme.
                applyThemeColors(-1);
        }

        /**
         * Dialog 2 is the track info dialog and dialog 3 the indeterminate "getting track info"
         * spinner; any other id goes to the base class.
         */
        @Override
        protected Dialog onCreateDialog(int id)
        {
                switch (id)
                {
                case 2:
                {
                        LayoutInflater inflater = LayoutInflater.from(this);
                        // Inflated without a parent because the dialog supplies one; it is kept in
                        // trackInfoView for onPrepareDialog.
                        trackInfoView =
                                inflater.inflate(R.layout.audio_track_info,
                                                 null);
                        // The dialog is cancelable, and both OK and cancel clear showingTrackInfo,
                        // so the next saved state no longer records the dialog as open.
                        return new android.support.v7.app.AlertDialog.
                                Builder(this).setCancelable(true).
                                setView(trackInfoView).
                                setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                                {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface,
                                                            int which)
                                        {
                                                showingTrackInfo = false;
                                        }
                                }).
                                setOnCancelListener(new DialogInterface.OnCancelListener()
                                {
                                        @Override
                                        public void onCancel(DialogInterface dialogInterface)
                                        {
                                                showingTrackInfo = false;
                                        }
                                }).
                        create();
                }
                case 3:
                {
                        // Cancelling the spinner cancels the running lookup, forgets the pending
                        // item and removes dialog 3, so the activity does not restore it later.
                        ProgressDialog progressDialog = new ProgressDialog(this);
                        progressDialog.setMessage(getString(R.string.getting_track_info));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                                @Override
                                public void onCancel(DialogInterface dialog)
                                {
                                        // When no lookup is running, a cancel only dismisses the
                                        // dialog and trackInfoItem stays as it was.
                                        if (trackInfoLoader != null)
                                        {
                                                trackInfoLoader.cancel(true);
                                                trackInfoLoader = null;
                                                trackInfoItem = null;
                                                removeDialog(3);
                                        }
                                }
                        });
                        return progressDialog;
                }
                default:
                        return super.onCreateDialog(id);
                }
        }

        /**
         * Runs on every showDialog call. For dialog 2 it copies the trackInfo fields into the
         * views. For dialog 3 it starts the lookup, so each showing of the spinner starts a new
         * fetch.
         */
        @Override
        protected void onPrepareDialog(int id, Dialog dialog)
        {
                super.onPrepareDialog(id, dialog);
                switch (id)
                {
                case 2:
                {
                        // The fields are only drawn while the dialog is meant to be open.
                        if (showingTrackInfo == true)
                        {
                                if (trackInfoView != null)
                                {
                                        TextView textView =
                                                (TextView)trackInfoView.
                                                findViewById(R.id.title_text);
                                        if (textView != null)
                                        {
                                                // A null or empty title falls back to the
                                                // track_has_no_title string.
                                                textView.setText((trackInfoTitle != null) &&
                                                                 (trackInfoTitle.length() > 0) ?
                                                                 trackInfoTitle :
                                                                 getString(R.string.track_has_no_title));
                                        }

                                        // Each optional field has a heading, a line view and a
                                        // text view. All three are shown when the field has text
                                        // and set GONE otherwise, and the same pattern repeats for
                                        // album, year, the stream status text and the description.
                                        View artistHeading = trackInfoView.
                                                findViewById(R.id.artist_heading);
                                        View artistLine = trackInfoView.
                                                findViewById(R.id.artist_line);
                                        TextView artistText = (TextView)trackInfoView.
                                                findViewById(R.id.artist_text);
                                        // bindTrackInfo sets artist, album and year to "", so
                                        // after a lookup these three groups end up hidden.
                                        if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
                                        {
                                                if (artistHeading != null)
                                                        artistHeading.setVisibility(View.VISIBLE);
                                                if (artistLine != null)
                                                        artistLine.setVisibility(View.VISIBLE);
                                                if (artistText != null)
                                                {
                                                        artistText.setText(trackInfoArtist);
                                                        artistText.setVisibility(View.VISIBLE);
                                                }
                                        }
                                        else
                                        {
                                                if (artistHeading != null)
                                                        artistHeading.setVisibility(View.GONE);
                                                if (artistLine != null)
                                                        artistLine.setVisibility(View.GONE);
                                                if (artistText != null)
                                                        artistText.setVisibility(View.GONE);
                                        }

                                        View albumHeading = trackInfoView.
                                                findViewById(R.id.album_heading);
                                        View albumLine = trackInfoView.
                                                findViewById(R.id.album_line);
                                        TextView albumText = (TextView)trackInfoView.
                                                findViewById(R.id.album_text);
                                        if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
                                        {
                                                if (albumHeading != null)
                                                        albumHeading.setVisibility(View.VISIBLE);
                                                if (albumLine != null)
                                                        albumLine.setVisibility(View.VISIBLE);
                                                if (albumText != null)
                                                {
                                                        albumText.setText(trackInfoAlbum);
                                                        albumText.setVisibility(View.VISIBLE);
                                                }
                                        }
                                        else
                                        {
                                                if (albumHeading != null)
                                                        albumHeading.setVisibility(View.GONE);
                                                if (albumLine != null)
                                                        albumLine.setVisibility(View.GONE);
                                                if (albumText != null)
                                                        albumText.setVisibility(View.GONE);
                                        }

                                        View yearHeading = trackInfoView.
                                                findViewById(R.id.year_heading);
                                        View yearLine = trackInfoView.
                                                findViewById(R.id.year_line);
                                        TextView yearText = (TextView)trackInfoView.
                                                findViewById(R.id.year_text);
                                        if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
                                        {
                                                if (yearHeading != null)
                                                        yearHeading.setVisibility(View.VISIBLE);
                                                if (yearLine != null)
                                                        yearLine.setVisibility(View.VISIBLE);
                                                if (yearText != null)
                                                {
                                                        yearText.setText(trackInfoYear);
                                                        yearText.setVisibility(View.VISIBLE);
                                                }
                                        }
                                        else
                                        {
                                                if (yearHeading != null)
                                                        yearHeading.setVisibility(View.GONE);
                                                if (yearLine != null)
                                                        yearLine.setVisibility(View.GONE);
                                                if (yearText != null)
                                                        yearText.setVisibility(View.GONE);
                                        }

                                        View shoutcastHeading = trackInfoView.
                                                findViewById(R.id.shoutcast_heading);
                                        View shoutcastLine = trackInfoView.
                                                findViewById(R.id.shoutcast_line);
                                        TextView shoutcastText = (TextView)trackInfoView.
                                                findViewById(R.id.shoutcast_text);
                                        // trackInfoShoutcast holds the online status and listener
                                        // lines built by bindTrackInfo, or "" when no metadata was
                                        // found.
                                        if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
                                        {
                                                if (shoutcastHeading != null)
                                                        shoutcastHeading.setVisibility(View.VISIBLE);
                                                if (shoutcastLine != null)
                                                        shoutcastLine.setVisibility(View.VISIBLE);
                                                if (shoutcastText != null)
                                                {
                                                        shoutcastText.setText(trackInfoShoutcast);
                                                        shoutcastText.setVisibility(View.VISIBLE);
                                                }
                                        }
                                        else
                                        {
                                                if (shoutcastHeading != null)
                                                        shoutcastHeading.setVisibility(View.GONE);
                                                if (shoutcastLine != null)
                                                        shoutcastLine.setVisibility(View.GONE);
                                                if (shoutcastText != null)
                                                        shoutcastText.setVisibility(View.GONE);
                                        }

                                        View descriptionHeading = trackInfoView.
                                                findViewById(R.id.description_heading);
                                        View descriptionLine = trackInfoView.
                                                findViewById(R.id.description_line);
                                        TextView descriptionText = (TextView)trackInfoView.
                                                findViewById(R.id.description_text);
                                        // A description also restores trackInfoScrollY, which
                                        // showTrackInfo zeroes for a new lookup and
                                        // onSaveInstanceState refreshes before recreation.
                                        if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
                                        {
                                                if (descriptionHeading != null)
                                                        descriptionHeading.setVisibility(View.VISIBLE);
                                                if (descriptionLine != null)
                                                        descriptionLine.setVisibility(View.VISIBLE);
                                                if (descriptionText != null)
                                                {
                                                        descriptionText.setText(trackInfoDescription);
                                                        descriptionText.setVisibility(View.VISIBLE);
                                                        // Restore the saved scroll position once the text is laid out.
                                                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                                                        if (scrollView != null)
                                                                scrollView.post(new Runnable()
                                                                {
                                                                        @Override
                                                                        public void run()
                                                                        { scrollView.scrollTo(0, trackInfoScrollY); }
                                                                });
                                                }
                                        }
                                        else
                                        {
                                                if (descriptionHeading != null)
                                                        descriptionHeading.setVisibility(View.GONE);
                                                if (descriptionLine != null)
                                                        descriptionLine.setVisibility(View.GONE);
                                                if (descriptionText != null)
                                                        descriptionText.setVisibility(View.GONE);
                                        }
                                }
                        }
                        break;
                }
                case 3:
                {
                        // The pending item is copied into a final local so the task listeners
                        // below can capture it.
                        final AudioItem trackInfo = trackInfoItem;
                        if (trackInfo != null)
                        {
                                // Live streams are fetched with a Downloader unless their URI
                                // equals lastBadHtml. In that case showTrackInfo receives
                                // TrackMetadata.empty() at once, so the dialog opens with the
                                // item's own title and description and an empty status text.
                                boolean isStreamingTrack = trackInfo.type.isLiveStream();
                                if (isStreamingTrack == true)
                                {
                                        if (hasNewHtml(trackInfo.uri) == true)
                                        {
                                                trackInfoItem = trackInfo;

                                                // The loader is stored before execute so a cancel of
                                                // the spinner can reach it.
                                                Downloader loader = new Downloader(new Audio331024$16(this, trackInfo));
                                                trackInfoLoader = loader;
                                                loader.execute(trackInfo.uri);
                                        }
                                        else
                                                showTrackInfo(trackInfo, TrackMetadata.empty());
                                        // The break keeps live streams away from the asset and
                                        // remote lookups below.
                                        break;
                                }
                                trackInfoItem = trackInfo;
                                // One listener serves both the asset task and the remote task.
                                Audio331024$17 infoListener = new Audio331024$17(this, trackInfo);
                                if (trackInfo.isAsset() == true)
                                {
                                        AssetInfoTask task = new AssetInfoTask(infoListener);
                                        trackInfoLoader = task;
                                        try
                                        {
                                                String url = trackInfo.uri;
                                                // Asset paths are relative to the playlist folder
                                                // when it has one; folder "music" and uri "a.mp3"
                                                // open "music/a.mp3". Without a playlist the uri
                                                // is opened as it is.
                                                String playlistPath = (playlist != null) ? playlist.folder : null;
                                                boolean hasPlaylistFilepath =
                                                        ((playlistPath != null) && ("".equals(playlistPath) == false));
                                                if (hasPlaylistFilepath == true)
                                                        url = playlistPath + "/" + url;
                                                // openFd throws IOException when the asset cannot be
                                                // opened as a file descriptor, for example when it
                                                // does not exist; the catch below handles that.
                                                AssetFileDescriptor assetFileDescriptor =
                                                        getAssets().openFd(url);
                                                task.execute(assetFileDescriptor);
                                        }
                                        catch (IOException e)
                                        {
                                                // The lookup state is cleared before anything is
                                                // posted, so a later cancel never refers to a task
                                                // that did not run.
                                                e.printStackTrace();
                                                trackInfoLoader = null;
                                                trackInfoItem = null;
                                                // The dialog still opens, with the item's own
                                                // title and description.
                                                if (uiHandler != null)
                                                {
                                                        uiHandler.post(new Audio331024$18(this, trackInfo));
                                                }
                                        }
                                }
                                else
                                {
                                        // Items that are neither live streams nor assets are
                                        // looked up from their URI.
                                        RemoteInfoTask task = new RemoteInfoTask(infoListener);
                                        trackInfoLoader = task;
                                        task.execute(trackInfo.uri);
                                }
                        }
                        else
                        {
                                // No pending item (for example after a restore with nothing
                                // loading): the spinner dialog is removed without fetching, and
                                // the failure is told.
                                if (uiHandler != null)
                                {
                                        // Posting defers Audio331024$19 until after this
                                        // preparation has returned and the spinner is on screen.
                                        uiHandler.post(new Audio331024$19(this));
                                }
                        }
                        break;
                }
                default:
                        break;
                } // switch (id)
        }

        /**
         * The share action stays only when shareInMenu is true, and it is then pinned to the
         * toolbar with its icon. The refresh action stays only when needRefreshAction is true.
         */
        @Override
        public boolean onCreateOptionsMenu(Menu menu)
        {
                MenuInflater inflater = getMenuInflater();
                inflater.inflate(R.menu.audio_list_options_menu, menu);
                if (shareInMenu == true)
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
                if (needRefreshAction == true)
                {
                        // Keeping the item lets the spinner be shown later, and a spinner
                        // requested before the menu existed starts now.
                        refreshMenuItem = menu.findItem(R.id.refresh);
                        if (progressPending == true)
                        {
                                startRefreshAnimation();
                        }
                }
                else
                {
                        refreshMenuItem = null;
                        menu.removeItem(R.id.refresh);
                }
                return super.onCreateOptionsMenu(inflater, menu, false);
        }

        /**
         * Runs each time the menu opens, so the checked shuffle and repeat entries always match
         * the stored preferences. For example, a stored REPEAT_MODE of ONE_TRACK checks
         * repeat_mode_single.
         */
        @Override
        public boolean onPrepareOptionsMenu(Menu menu)
        {
                MenuItem item = menu.findItem(R.id.shuffle_mode);
                if (item != null)
                {
                        SubMenu shuffleMenu = item.getSubMenu();
                        if (shuffleMenu != null)
                        {
                                Playlist.ShuffleMode mode = loadShuffleMode();
                                // Any mode other than SEQUENTIAL checks the "on" entry.
                                int id = mode == Playlist.ShuffleMode.SEQUENTIAL ?
                                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                                MenuItem shuffleItem = shuffleMenu.findItem(id);
                                if (shuffleItem != null)
                                        shuffleItem.setChecked(true);
                        }
                }
                item = menu.findItem(R.id.repeat_mode);
                if (item != null)
                {
                        SubMenu repeatMenu = item.getSubMenu();
                        if (repeatMenu != null)
                        {
                                Playlist.RepeatMode repeatMode = loadRepeatMode();
                                int id = R.id.repeat_mode_off;
                                switch (repeatMode)
                                {
                                case ALL_TRACKS:
                                        id = R.id.repeat_mode_all;
                                        break;
                                case ONE_TRACK:
                                        id = R.id.repeat_mode_single;
                                        break;
                                case OFF:
                                default:
                                        break;
                                }
                                MenuItem repeatItem = repeatMenu.findItem(id);
                                if (repeatItem != null)
                                        repeatItem.setChecked(true);
                        }
                }
                return super.onPrepareOptionsMenu(menu);
        }

        /**
         * handled decides whether the base class sees the item. The shuffle entries set it to
         * false after acting, so the base class receives them as well and its answer is returned.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem item)
        {
                boolean handled = true;
                switch (item.getItemId())
                {
                // This entry only shows the no_current_track message.
                case R.id.goto_current_track:
                {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                        break;
                }
                case R.id.refresh:
                {
                        // The list position is saved before the re-expansion, which also starts
                        // the refresh spinner.
                        savePlaylistState();
                        expandPlaylist();
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        break;
                }
                // The share text is taken, in order, from the service's current track, this
                // playlist's current item, and finally the app name. For example, a service on
                // "Song" from a remote URI u gives the listening_to text for "Song", a space and
                // u. An empty now-playing text on a local file gives "", which falls through to
                // the app-name text.
                case R.id.share:
                {
                        String message = "";
                        if ((audioService != null) &&
                            (audioService.hasTrack() == true))
                        {
                                String title = audioService.getNowPlayingText();
                                // The no_track placeholder text is never shared as a title.
                                if ((title != null) && (title.length() > 0) &&
                                    (title.equals(getString(R.string.no_track)) == false))
                                {
                                        message = getString(R.string.listening_to,
                                                            title);
                                }
                                AudioItem currentItem = audioService.getCurrentItem();
                                if ((currentItem != null) && currentItem.isRemote() == true)
                                {
                                        if (message.length() > 0)
                                                message += " ";
                                        message += currentItem.uri;
                                }
                        }
                        else if ((playlist != null) &&
                                 (playlist.getCurrentIndex() != -1))
                        {
                                // describeTrack already wraps its result in the listening_to
                                // string.
                                message = describeTrack(playlist.getCurrentItem());
                        }
                        if (message.length() == 0)
                        {
                                message = getString(R.string.listening_to, AppInfo.getAppName(this, fallbackTitleRes));
                        }
                        // A plain-text ACTION_SEND lets the user pick any app that accepts shared
                        // text.
                        Intent shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                        startActivity(shareIntent);
                        break;
                }
                // Choosing shuffle from the menu shows no toast; only the indicator button path
                // passes a message.
                case R.id.shuffle_mode_on:
                {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                        handled = false;
                        break;
                }
                case R.id.shuffle_mode_off:
                {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                        handled = false;
                        break;
                }
                // Repeat changes need a playlist; without one the item goes to the base class.
                case R.id.repeat_mode_off:
                {
                        if (playlist != null)
                                setRepeatMode(Playlist.RepeatMode.OFF, null);
                        else
                                handled = false;
                        break;
                }
                case R.id.repeat_mode_single:
                {
                        if (playlist != null)
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                        else
                                handled = false;
                        break;
                }
                case R.id.repeat_mode_all:
                {
                        if (playlist != null)
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                        else
                                handled = false;
                        break;
                }
                // Stopping goes through an intent with the service's stop action rather than a
                // direct call.
                case R.id.stop:
                {
                        if (audioService != null)
                        {
                                Intent intent = new Intent(audioService.getStopAction(),
                                                           null, this, audioService.getClass());
                                startService(intent);
                        }
                        break;
                }
                default:
                {
                        handled = false;
                        break;
                }
                }
                // Unhandled items return whatever the base class returns.
                if (handled == false)
                {
                        if (super.onOptionsItemSelected(item) == true)
                                return true;
                        return false;
                }
                return true;
        }

        /**
         * Play, pause and stop send intents carrying the service's own action strings. Previous
         * and next go through the service only when it holds this playlist; otherwise they just
         * move this playlist's selection without starting playback.
         */
        @Override
        public void onClick(View view)
        {
                if (view == null)
                        return;
                int itemId = view.getId();
                if (itemId == R.id.play)
                {
                        // Play first hands the service this playlist. The intent then names its
                        // current index, or 0 without a playlist, so it points at the row selected
                        // on screen.
                        if (audioService != null)
                        {
                                audioService.setPlaylist(playlist);
                                audioService.startPosition = 0;
                                Intent intent = new Intent(audioService.getPlayAction(),
                                                           null, this, audioService.getClass());
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", 
                                                playlist != null ? playlist.getCurrentIndex() : 0);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 
                                                0);
                                startService(intent);
                                analyticsEventName();
                                getActivityTitleForAnalytics();
                        }
                }
                else if (itemId == R.id.pause)
                {
                        if (audioService != null)
                        {
                                Intent intent = new Intent(audioService.getPauseAction(),
                                                           null, this, audioService.getClass());
                                startService(intent);
                        }
                }
                else if (itemId == R.id.stop)
                {
                        if (audioService != null)
                        {
                                Intent intent = new Intent(audioService.getStopAction(),
                                                           null, this, audioService.getClass());
                                startService(intent);
                        }
                }
                else if (itemId == R.id.prev)
                {
                        // With no service, or a service holding another playlist, previous and
                        // next only move the highlighted row, and the list is redrawn to show it.
                        if (isPlayingThisPlaylist() == true)
                        {
                                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                                startService(intent);
                        }
                        else if (playlist != null)
                        {
                                playlist.previous();
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null)
                                        adapter.notifyDataSetChanged();
                        }
                        else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else if (itemId == R.id.next)
                {
                        if (isPlayingThisPlaylist() == true)
                        {
                                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                                startService(intent);
                        }
                        else if (playlist != null)
                        {
                                playlist.advance(Playlist.AdvanceReason.MANUAL);
                                RecyclerView.Adapter adapter = trackList.getAdapter();
                                if (adapter != null)
                                        adapter.notifyDataSetChanged();
                        }
                        else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else if (itemId == R.id.indicator_shuffle)
                {
                        // The shuffle button flips the stored mode and shows a short toast with
                        // the new state.
                        Playlist.ShuffleMode mode = loadShuffleMode();
                        if (mode == Playlist.ShuffleMode.SEQUENTIAL)
                                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                                               getString(R.string.audio_shuffle_is_on));
                        else
                                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                                               getString(R.string.audio_shuffle_is_off));
                }
                else if (itemId == R.id.indicator_repeat)
                {
                        // The repeat button cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF,
                        // each step with its own toast.
                        Playlist.RepeatMode mode = loadRepeatMode();
                        switch (mode)
                        {
                        case OFF:
                                setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                              getString(R.string.repeating_current_song));
                                break;
                        case ONE_TRACK:
                                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                              getString(R.string.repeating_all_songs));
                                break;
                        case ALL_TRACKS:
                                setRepeatMode(Playlist.RepeatMode.OFF,
                                              getString(R.string.repeat_is_off));
                                break;
                        default:
                                break;
                        }
                }
        }

        /**
         * Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
         */
        @Override
        public final void onItemClick(int position)
        {
                if (position < 0)
                        return;
                playTrack(position);
                analyticsEventName();
                getActivityTitleForAnalytics();
        }

        /**
         * Every entry uses the track's position as its item id and a group id for its meaning: 6
         * track info, 1 ringtone, 2 notification sound, 3 alarm, 4 share. onContextItemSelected
         * reads both back.
         */
        @Override
        public final void onCreateItemContextMenu(ContextMenu menu, int position)
        {
                if (playlist == null)
                        return;
                if (playlist.isValidIndex(position) == true)
                {
                        AudioItem track = playlist.getItem(position);
                        // A position with no item still gets the sound and share entries under a
                        // generic header, but no info entry.
                        if (track != null)
                        {
                                menu.setHeaderTitle(track.title);
                                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                        }
                        else
                                menu.setHeaderTitle(R.string.audio_context_menu_title);
                        // The ringtone entry needs a phone radio as reported by hasPhoneService.
                        if ((ringtoneAllowed == true) && (hasPhoneService() == true))
                                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
                        if (notificationAllowed == true)
                                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
                        if (alarmAllowed == true)
                                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
                        if (shareAllowed == true)
                                menu.add(4, position, 0, R.string.audio_context_menu_share);
                }
        }

        /**
         * The item id is the track position set in onCreateItemContextMenu, and the group id picks
         * the action; -1 and unknown groups go to the base class. Any known group that breaks out
         * of the switch still returns true.
         */
        @Override
        public boolean onContextItemSelected(MenuItem menuItem)
        {
                int id = menuItem.getItemId();
                if (id == -1)
                        return super.onContextItemSelected(menuItem);
                int groupId = menuItem.getGroupId();
                // trackInfoItem is set before showDialog(3) because onPrepareDialog for dialog 3
                // reads it to start the lookup.
                if (groupId == 6) // Track info
                {
                        if (playlist != null)
                        {
                                AudioItem track = playlist.getItem(id);
                                if (track != null)
                                {
                                        track.type.isLiveStream();
                                        trackInfoItem = track;
                                        showDialog(3);
                                }
                        }
                        return true;
                }
                Intent intent = null;
                switch (groupId)
                {
                // Groups 1 to 3 set a sound, which needs permission to write system settings. With
                // it the sound is set now. Without it the user is asked first, and
                // onActivityResult resumes with the stored type and position.
                case 1:
                {
                        if (ringtoneAllowed == true)
                        {
                                if (canWriteSettings() == true)
                                        setSoundWithPermission(1, id);
                                else
                                        requestWriteSettingsPermission(1, id);
                                return true;
                        }
                        break;
                }
                case 2:
                {
                        if (notificationAllowed == true)
                        {
                                if (canWriteSettings() == true)
                                        setSoundWithPermission(2, id);
                                else
                                        requestWriteSettingsPermission(2, id);
                                return true;
                        }
                        break;
                }
                case 3:
                {
                        if (alarmAllowed == true)
                        {
                                if (canWriteSettings() == true)
                                        setSoundWithPermission(3, id);
                                else
                                        requestWriteSettingsPermission(3, id);
                                return true;
                        }
                        break;
                }
                // Sharing a single track uses describeTrack, with the app-name text as fallback
                // for an empty result.
                case 4:
                {
                        if (shareAllowed == true)
                        {
                                if (playlist != null)
                                {
                                        AudioItem track = playlist.getItem(id);
                                        if (track != null)
                                        {
                                                String message = describeTrack(track);
                                                if (message.length() == 0)
                                                        message = getString(R.string.listening_to,
                                                                            AppInfo.getAppName(this, fallbackTitleRes));
                                                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                                                shareIntent.setType("text/plain");
                                                shareIntent.putExtra(Intent.EXTRA_TEXT, message);
                                                intent = shareIntent;
                                        }
                                        else
                                        {
                                                Toast.makeText(this,
                                                               R.string.error_could_not_get_selected_item, 
                                                               Toast.LENGTH_LONG).show();
                                        }
                                }
                                else
                                {
                                        Toast.makeText(this, R.string.error_no_playlist, 
                                                       Toast.LENGTH_LONG).show();
                                }
                                // The intent is only set when a track was found; after the error
                                // toasts the case breaks out and the method still returns true.
                                if (intent != null)
                                {
                                        startActivity(intent);
                                        return true;
                                }
                        }
                        break;
                }
                // Group 11 downloads a cacheable, non-live track with the third flag true, and the
                // matching service intent sets AUTOPLAY to true. With a bound cache service the
                // call is direct; otherwise AudioCacheService is started with the DOWNLOAD action
                // and the track's URI.
                case 11:
                {
                        if (playlist != null)
                        {
                                AudioItem currentTrack = playlist.getItem(id);
                                if ((currentTrack != null) && (currentTrack.isCacheable() == true) &&
                                    (currentTrack.type.isLiveStream() == false))
                                {
                                        if (cacheService != null)
                                        {
                                                cacheService.download(currentTrack.uri, false, true);
                                        }
                                        else
                                        {
                                                intent = new Intent
                                                        ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                                         null, getApplicationContext(),
                                                         AudioCacheService.class);
                                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI",
                                                                currentTrack.uri);
                                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY",
                                                                true);
                                                startService(intent);
                                        }
                                        analyticsEventName();
                                        getActivityTitleForAnalytics();
                                        return true;
                                }
                        }
                        break;
                }
                // Group 12 is the same download with the flag and AUTOPLAY false.
                case 12:
                {
                        if (playlist != null)
                        {
                                AudioItem currentTrack = playlist.getItem(id);
                                if ((currentTrack != null) && (currentTrack.isCacheable() == true) &&
                                    (currentTrack.type.isLiveStream() == false))
                                {
                                        if (cacheService != null)
                                        {
                                                cacheService.download(currentTrack.uri, false, false);
                                                return true;
                                        }
                                        intent = new Intent
                                                ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD",
                                                 null, getApplicationContext(),
                                                 AudioCacheService.class);
                                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI",
                                                        currentTrack.uri);
                                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY",
                                                        false);
                                        startService(intent);
                                        return true;
                                }
                        }
                        break;
                }
                // Cancelling a download needs a bound cache service; without one the item falls
                // through and still returns true.
                case 13:
                {
                        if ((playlist != null) && (cacheService != null))
                        {
                                AudioItem currentTrack = playlist.getItem(id);
                                if (currentTrack != null)
                                {
                                        cacheService.cancelDownload(currentTrack.uri);
                                        return true;
                                }
                        }
                        break;
                }
                // Groups 14 and 15 both just play the track at that position.
                case 14:
                case 15:
                {
                        playTrack(id);
                        analyticsEventName();
                        getActivityTitleForAnalytics();
                        return true;
                }
                // Pause and stop, groups 16 and 17, act only when the position is the current
                // track of the playlist the service holds. Autoplay is turned off and the start
                // position reset before the intent is sent.
                case 16:
                {
                        if ((audioService != null) && (playlist != null))
                        {
                                boolean currentPlaylist =
                                        (playlist.isSameAs(audioService.getPlaylist())) &&
                                        (playlist.isCurrentIndex(id));
                                if (currentPlaylist == true)
                                {
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay(false);
                                        Intent serviceIntent =
                                                new Intent(audioService.getPauseAction(),
                                                           null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                }
                        }
                        break;
                }
                case 17:
                {
                        if ((audioService != null) && (playlist != null))
                        {
                                boolean currentPlaylist =
                                        (playlist.isSameAs(audioService.getPlaylist())) &&
                                        (playlist.isCurrentIndex(id));
                                if (currentPlaylist == true)
                                {
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay(false);
                                        Intent serviceIntent =
                                                new Intent(audioService.getStopAction(),
                                                           null, this, audioService.getClass());
                                        startService(serviceIntent);
                                        return true;
                                }
                        }
                        break;
                }
                // Resetting progress seeks the service to 0 when this is the current track, and
                // zeroes the cached progress for the URI. For any other track only the cached
                // progress is zeroed, and without a cache service nothing happens.
                case 18:
                {
                        if ((audioService != null) && (playlist != null))
                        {
                                boolean currentPlaylist =
                                        (playlist.isSameAs(audioService.getPlaylist())) &&
                                        (playlist.isCurrentIndex(id));
                                boolean updated = false;
                                if (currentPlaylist == true)
                                {
                                        audioService.startPosition = 0;
                                        audioService.setAutoPlay(false);
                                        audioService.seekTo(0);
                                        if (cacheService != null)
                                                cacheService.setProgress(playlist.getUri(id), 0);
                                        updated = true;
                                }
                                else if (cacheService != null)
                                {
                                        cacheService.setProgress(playlist.getUri(id), 0);
                                        updated = true;
                                }
                                if (updated == true)
                                {
                                        RecyclerView.Adapter adapter =
                                                trackList.getAdapter();
                                        if (adapter != null)
                                        {
                                                adapter.notifyDataSetChanged();
                                                return true;
                                        }
                                }
                        }
                        break;
                }
                // Deleting the cached file goes through the bound cache service when there is one,
                // otherwise through a DELETE intent to AudioCacheService.
                case 19:
                {
                        if (playlist != null)
                        {
                                AudioItem currentTrack = playlist.getItem(id);
                                if (currentTrack != null)
                                {
                                        if (cacheService != null)
                                        {
                                                cacheService.deleteCachedFile(currentTrack.uri);
                                                return true;
                                        }
                                        intent = new Intent
                                                ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE",
                                                 null, getApplicationContext(),
                                                 AudioCacheService.class);
                                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI",
                                                        currentTrack.uri);
                                        startService(intent);
                                        return true;
                                }
                        }
                        break;
                }
                default:
                        return super.onContextItemSelected(menuItem);
                }
                return true;
        }

        /**
         * The item is looked up through the adapter, not the playlist, and nothing is sent without
         * both that item and a service. The service gets this playlist, start position 0 and
         * autoplay off, then a play intent with TRACK_INDEX. If it was not bound yet, the same
         * intent is used to bind it.
         */
        private void playTrack(int index)
        {
                if (playlist != null)
                        playlist.setCurrentIndex(index);
                AudioItem audioItem = null;
                PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                if (adapter != null)
                        audioItem = (AudioItem)adapter.getItem(index);
                if ((audioItem != null) && (audioService != null))
                {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPlayAction(),
                                                   null, this, audioService.getClass());
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
                        startService(intent);
                        // Dropping the cached title view makes setupSeekBar write the service's
                        // now-playing text into the title again.
                        titleView = null;
                        if (serviceBound == false)
                        {
                                serviceBinding = true;
                                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                        }
                        else
                                setupSeekBar();
                }
        }

        /**
         * Remembers the sound type and position, then asks the user. OK opens the system page for
         * this app's write-settings permission with request code 50, while Cancel, back or any
         * other answer clears the pending request.
         */
        private void requestWriteSettingsPermission(int settingType, int trackIndex)
        {
                pendingPermissionType = settingType;
                pendingTrackIndex = trackIndex;
                showConfirmDialog(getString(R.string.write_settings_permission_request),
                                  new DialogInterface.OnClickListener()
                                  {
                                          @Override
                                          public void onClick(DialogInterface dialog,
                                                              int which)
                                          {
                                                  switch (which)
                                                  {
                                                  case DialogInterface.BUTTON_POSITIVE:
                                                          Intent intent =
                                                                  new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                                          // The data URI names this app's package, so the
                                                          // settings page opens directly on it.
                                                          intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                                                          startActivityForResult(intent, 50);
                                                          return;
                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                  default:
                                                          pendingPermissionType = -1;
                                                          pendingTrackIndex = -1;
                                                          return;
                                                  }
                                          }
                                  },
                                  new DialogInterface.OnCancelListener()
                                  {
                                          @Override
                                          public void onCancel(DialogInterface dialog)
                                          {
                                                  pendingPermissionType = -1;
                                                  pendingTrackIndex = -1;
                                          }
                                  });
        }

        /**
         * Request code 50 comes from requestWriteSettingsPermission. When permission was granted
         * and a request is pending, the flow continues in setSoundWithPermission; otherwise the
         * pending request is dropped.
         */
        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent intent)
        {
                if (requestCode == 50)
                {
                        if (canWriteSettings() == true)
                        {
                                if ((pendingPermissionType != -1) && (pendingTrackIndex != -1))
                                {
                                        setSoundWithPermission(pendingPermissionType,
                                                               pendingTrackIndex);
                                }
                        }
                        else
                        {
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                        }
                }
                super.onActivityResult(requestCode, resultCode, intent);
        }

        /**
         * Before API level M (23), writing system settings needs no runtime grant, so true is
         * returned.
         */
        private boolean canWriteSettings()
        {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        return Settings.System.canWrite(this);
                return true;
        }

        /**
         * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE, as on devices
         * without a phone radio, gives false.
         */
        private boolean hasPhoneService()
        {
                TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                return (telephonyManager == null) ||
                       (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
        }

        /**
         * The second permission step covers external storage, with the sound type doubling as the
         * request code so onRequestPermissionsResult can map the answer back. For example, setting
         * track 4 as alarm stores (3, 4) and requests with code 3, and a grant then calls
         * setAsSound(4, TYPE_ALARM).
         */
        private void setSoundWithPermission(int requestType, int trackIndex)
        {
                pendingPermissionType = requestType;
                pendingTrackIndex = trackIndex;
                if (ContextCompat.
                    checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED)
                {
                        // If the user refused before, a rationale dialog comes first. Its OK
                        // requests the permission with the stored type, and its cancel clears the
                        // request.
                        if (ActivityCompat.
                            shouldShowRequestPermissionRationale(this, 
                                                                 Manifest.permission.WRITE_EXTERNAL_STORAGE))
                        {
                                showConfirmDialog(getString(R.string.file_save_permission_request),
                                                  new DialogInterface.OnClickListener()
                                                  {
                                                          @Override
                                                          public void onClick(DialogInterface dialog,
                                                                              int which)
                                                          {
                                                                  switch (which)
                                                                  {
                                                                  case DialogInterface.BUTTON_POSITIVE:
                                                                          ActivityCompat.
                                                                                  requestPermissions(Audio331024.this, new String[] {
                                                                                                          Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                                                                     pendingPermissionType);
                                                                          return;
                                                                  case DialogInterface.BUTTON_NEGATIVE:
                                                                  default:
                                                                          pendingPermissionType = -1;
                                                                          pendingTrackIndex = -1;
                                                                          return;
                                                                  }
                                                          }
                                                  },
                                                  new DialogInterface.OnCancelListener()
                                                  {
                                                          @Override
                                                          public void onCancel(DialogInterface dialog)
                                                          {
                                                                  pendingPermissionType = -1;
                                                                  pendingTrackIndex = -1;
                                                          }
                                                  });
                                return;
                        }
                        ActivityCompat.
                        requestPermissions(this, new String[] {
                                                   Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                           requestType);
                        return;
                }
                // With the permission already granted, the sound is set right away and the pending
                // request cleared.
                switch (requestType)
                {
                case 1:
                        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                        break;
                case 2:
                        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                        break;
                case 3:
                        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                        break;
                default:
                        break;
                }
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
        }

        /**
         * Codes 1 to 3 are the sound types used as request codes, and an empty grantResults, as
         * when the request is interrupted, sets nothing. The pending request is cleared whatever
         * the outcome, including for codes handed to the base class.
         */
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                               int[] grantResults)
        {
                switch (requestCode)
                {
                case 1:
                {
                        if ((grantResults.length > 0) &&
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        { setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE); }
                        break;
                }
                case 2:
                {
                        if ((grantResults.length > 0) &&
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        { setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION); }
                        break;
                }
                case 3:
                {
                        if ((grantResults.length > 0) &&
                            (grantResults[0] == PackageManager.PERMISSION_GRANTED))
                        { setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM); }
                        break;
                }
                default:
                        super.onRequestPermissionsResult
                                (requestCode, permissions, grantResults);
                        break;
                }
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
        }

        /**
         * Checks run in order: external storage mounted, a playlist, a valid position, not a live
         * stream, and for a ringtone a phone radio. Each failed check shows its own toast. Only
         * when all pass is SetRingtoneService started with the item, the playlist folder and the
         * RingtoneManager type.
         */
        private void setAsSound(int trackIndex, int ringtoneType)
        {
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state) == true)
                {
                        if (playlist != null)
                        {
                                AudioItem item = playlist.isValidIndex(trackIndex) ?
                                        playlist.getItem(trackIndex) : null;
                                if (item != null)
                                {
                                        if (item.type.isLiveStream() == true)
                                        {
                                                String message =
                                                        getString(R.string.unable_to_set_live_stream,
                                                                  getSoundTypeName(ringtoneType));
                                                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                                                return;
                                        }
                                        if ((hasPhoneService() == false) && (ringtoneType == RingtoneManager.TYPE_RINGTONE))
                                        {
                                                Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                                               Toast.LENGTH_LONG).show();
                                                return;
                                        }
                                        Intent intent = new Intent(this, SetRingtoneService.class);
                                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                                        startService(intent);
                                }
                                else
                                {
                                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                                       Toast.LENGTH_LONG).show();
                                }
                        }
                        else
                                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                else
                {
                        String message = getString(R.string.unable_to_set_no_external_storage,
                                                   getSoundTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
        }

        /**
         * Maps the three RingtoneManager types used here to display names; any other value throws
         * IllegalArgumentException.
         */
        private String getSoundTypeName(int soundType)
        {
                int res;
                switch (soundType)
                {
                case RingtoneManager.TYPE_RINGTONE:
                        res = R.string.ringtone;
                        break;
                case RingtoneManager.TYPE_NOTIFICATION:
                        res = R.string.notification_sound;
                        break;
                case RingtoneManager.TYPE_ALARM:
                        res = R.string.alarm_sound;
                        break;
                default:
                        throw new IllegalArgumentException("Invalid type: " + soundType);
                }
                return getString(res);
        }

        @Override
        public void onBackPressed()
        {
                super.onBackPressed();
        }

        /**
         * Clears the lookup state at once on the calling thread, then posts the dialog work to
         * uiHandler so it runs on the main thread whatever thread calls this.
         */
        private void showTrackInfo(final AudioItem trackInfo, final TrackMetadata metaData)
        {
                trackInfoLoader = null;
                trackInfoItem = null;
                if (uiHandler != null)
                {
                        uiHandler.post(new Runnable()
                        {
                                @Override
                                public void run()
                                {
                                        // The spinner is removed before the info dialog opens.
                                        // bindTrackInfo must fill the fields before showDialog(2),
                                        // because onPrepareDialog reads them.
                                        removeDialog(3);
                                        bindTrackInfo(trackInfo, metaData);
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                        hasNewHtml(trackInfo.uri);
                                }
                        });
                }
        }

        /**
         * The steps the track-info helpers (Audio331024$16 to $19) take on this screen:
         * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets
         * the finished lookup, scrollTrackInfoToTop opens the info at its top.
         */
        static void handleTrackMetadata(Audio331024 activity, AudioItem item, TrackMetadata metaData)
        {
                activity.showTrackInfo(item, metaData);
        }

        static void resetTrackInfo(Audio331024 activity)
        {
                activity.trackInfoLoader = null;
                activity.trackInfoItem = null;
        }

        static void scrollTrackInfoToTop(Audio331024 activity)
        {
                activity.trackInfoScrollY = 0;
        }

        /**
         * Points the audio service at newPlaylist while keeping whatever track it is on. Both
         * callers pass this.playlist, which they have just replaced, so the isEqualTo check below
         * compares the service's playlist against the new one. If the service holds a different
         * playlist that is not the same playlist either, the method returns early and leaves the
         * service and its startPosition untouched.
         */
        private void updateServicePlaylist(Playlist newPlaylist)
        {
                if ((audioService != null) && (newPlaylist != null))
                {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        if (servicePlaylist != null)
                        {
                                Playlist.prepare();
                                // If the service's playlist equals this.playlist no index needs
                                // carrying over, and only the playback state is copied.
                                if (servicePlaylist.isEqualTo(playlist) == false)
                                {
                                        if (servicePlaylist.isSameAs(newPlaylist) == false)
                                                return;
                                        // Carry the service's current track over to the new playlist.
                                        int index = servicePlaylist.getCurrentIndex();
                                        // The service's own index is used only when its item there
                                        // is the service's current item; otherwise the current
                                        // item is searched in the new playlist, first as an item
                                        // and then by URI. For example, a service on URI b with a
                                        // new playlist listing a, c, b gives index 2. With no
                                        // match the index stays -1 and is applied only if
                                        // isValidIndex accepts it.
                                        if ((index == -1) ||
                                            (AudioItem.areSame(servicePlaylist.getItem(index),
                                                              audioService.getCurrentItem()) == false))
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
                                // The new playlist takes the service's playback state so the list
                                // can show it.
                                newPlaylist.playbackState = audioService.getState();
                        }
                        // Runs whenever the service has no playlist yet or the checks above
                        // passed; startPosition is zeroed so the handover never resumes from an
                        // old offset.
                        audioService.setPlaylist(newPlaylist);
                        audioService.startPosition = 0;
                }
        }

        /**
         * Creates the adapter once, with this activity as its three listeners and the row layout,
         * and afterwards only swaps its playlist. It then scrolls to the position
         * savePlaylistState stored and runs the fresh-start autoplay check.
         */
        private void refreshTrackList()
        {
                if (trackList == null)
                        return;
                if (trackList.getAdapter() == null)
                {
                        PlaylistAdapter adapter = new PlaylistAdapter(this, this, this,
                                                                      playlist,
                                                                      R.layout.audio_list_row_audio331024);
                        trackList.setAdapter(adapter);
                }
                else
                {
                        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                        if (adapter != null)
                                adapter.setPlaylist(playlist);
                }

                SharedPreferences state = getPreferences(MODE_PRIVATE);
                if (state != null)
                {
                        // "listIndex" lives in the activity's private preferences, apart from the
                        // mode preferences in getPrefs; it reads 0 when nothing was saved.
                        int oldIndex = state.getInt("listIndex", 0);
                        if (trackLayoutManager != null)
                                trackLayoutManager.scrollToPosition(oldIndex);
                }
                // Same fresh-start rule as in onServiceConnected: track 0 starts when the service
                // is stopped or paused on another playlist, and the flag is cleared either way.
                if ((needsPlaylistLoad == true) &&
                    (playlist != null) && (audioService != null))
                {
                        boolean isSamePlaylist =
                                playlist.isSameAs(audioService.getPlaylist());
                        boolean isStopped = audioService.isStopped();
                        boolean isPaused = audioService.isPaused();
                        if ((isStopped == true) || ((isPaused == true) && (isSamePlaylist == false)))
                        {
                                playTrack(0);
                        }
                        needsPlaylistLoad = false;
                }
        }

        /**
         * The mode goes to this playlist, to the service's playlist and to the preferences under
         * "PLAYLIST_MODE". Turning shuffle on reshuffles, while turning it off only records the
         * mode here.
         */
        private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage)
        {
                if (playlist != null)
                {
                        playlist.shuffleMode = shuffleMode;
                        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                                playlist.shuffle();
                }
                Playlist servicePlaylist = audioService != null ? 
                                audioService.getPlaylist() : null;
                if (servicePlaylist != null)
                {
                        servicePlaylist.shuffleMode = shuffleMode;
                        // Shuffle the service's playlist unless it already has this playlist's order.
                        if ((shuffleMode == Playlist.ShuffleMode.SHUFFLE) &&
                            ((playlist == null) || (servicePlaylist.hasSameOrder(playlist) == false)))
                        {
                                servicePlaylist.shuffle();
                        }
                }
                updateShuffleIcon(shuffleMode);
                SharedPreferences pref = getPrefs();
                if (pref != null)
                {
                        SharedPreferences.Editor ed = pref.edit();
                        if (ed != null)
                        {
                                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                                // commit writes the preference file before returning.
                                ed.commit();
                        }
                }
                if ((toastMessage != null) && (toastMessage.length() > 0))
                        showToast(toastMessage);
        }

        /**
         * Same pattern as setShuffleMode, stored under "REPEAT_MODE", except that the service is
         * told directly through setRepeatMode rather than through its playlist.
         */
        private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage)
        {
                if (audioService != null)
                        audioService.setRepeatMode(repeatMode);
                if (playlist != null)
                        playlist.repeatMode = repeatMode;
                updateRepeatIcon(repeatMode);
                SharedPreferences pref = getPrefs();
                if (pref != null)
                {
                        SharedPreferences.Editor ed = pref.edit();
                        if (ed != null)
                        {
                                ed.putString("REPEAT_MODE", repeatMode.name());
                                ed.commit();
                        }
                }
                if ((toastMessage != null) && (toastMessage.length() > 0))
                        showToast(toastMessage);
        }

        /**
         * OK and Cancel share clickListener, which tells them apart by its which argument; back or
         * an outside tap reaches cancelListener instead.
         */
        private void showConfirmDialog(String message,
                                       DialogInterface.OnClickListener clickListener,
                                       DialogInterface.OnCancelListener cancelListener)
        {
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.
                        Builder(this);
                builder.setMessage(message);
                builder.setPositiveButton(android.R.string.ok, clickListener);
                builder.setNegativeButton(android.R.string.cancel, clickListener);
                builder.setOnCancelListener(cancelListener);
                builder.create().show();
        }

        /**
         * SHUFFLE keeps the current drawable and tints it with activeColor, while SEQUENTIAL sets
         * the plain shuffle icon in inactiveColor.
         */
        private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
        {
                ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
                if (shuffleButton != null)
                {
                        int color;
                        switch (shuffleMode)
                        {
                        case SEQUENTIAL:
                                shuffleButton.setImageDrawable(getResources().
                                                               getDrawable(R.drawable.ic_shuffle_black_24dp));
                                color = inactiveColor;
                                break;
                        case SHUFFLE:
                                color = activeColor;
                                break;
                        default:
                                shuffleButton.setImageDrawable(getResources().
                                                               getDrawable(R.drawable.ic_shuffle_black_24dp));
                                shuffleButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                                return;
                        }
                        shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
        }

        /**
         * OFF uses the repeat icon in inactiveColor. ONE_TRACK uses the repeat-one icon and
         * ALL_TRACKS the repeat icon, and both end tinted with activeColor.
         */
        private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
        {
                ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
                if (repeatIndicator != null)
                {
                        int color;
                        switch (repeatMode)
                        {
                        case OFF:
                                repeatIndicator.setImageDrawable(getResources().
                                                                 getDrawable(R.drawable.ic_repeat_black_24dp));
                                color = inactiveColor;
                                break;
                        case ONE_TRACK:
                                repeatIndicator.setImageDrawable(getResources().
                                                                 getDrawable(R.drawable.ic_repeat_one_black_24dp));
                                color = activeColor;
                                break;
                        case ALL_TRACKS:
                                repeatIndicator.setImageDrawable(getResources().
                                                                 getDrawable(R.drawable.ic_repeat_black_24dp));
                                repeatIndicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                                color = activeColor;
                                break;
                        default:
                                repeatIndicator.setImageDrawable(getResources().
                                                                 getDrawable(R.drawable.ic_repeat_black_24dp));
                                repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                                return;
                        }
                        repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
        }

        private void updateModeIcons()
        {
                updateShuffleIcon(loadShuffleMode());
                updateRepeatIcon(loadRepeatMode());
        }

        /**
         * The stored "PLAYLIST_MODE" name wins, with SEQUENTIAL when none is stored, and valueOf
         * throws on a stored name that is not a ShuffleMode constant. The playlist and service
         * fallbacks are only reached when getPrefs returns null.
         */
        private Playlist.ShuffleMode loadShuffleMode()
        {
                Playlist.ShuffleMode shuffleMode = null;
                SharedPreferences pref = getPrefs();
                if (pref != null)
                {
                        shuffleMode = Playlist.ShuffleMode.valueOf(pref.
                                                                   getString("PLAYLIST_MODE",
                                                                             Playlist.ShuffleMode.SEQUENTIAL.name()));
                }
                if (shuffleMode != null)
                        return shuffleMode;
                if (playlist != null)
                        return playlist.shuffleMode;
                if (audioService != null)
                        return audioService.getShuffleMode();
                return Playlist.ShuffleMode.SEQUENTIAL;
        }

        /**
         * Same order for "REPEAT_MODE", with OFF as the stored default.
         */
        private Playlist.RepeatMode loadRepeatMode()
        {
                Playlist.RepeatMode repeatMode = null;
                SharedPreferences pref = getPrefs();
                if (pref != null)
                {
                        repeatMode = Playlist.RepeatMode.valueOf(pref.
                                                                 getString("REPEAT_MODE",
                                                                           Playlist.RepeatMode.OFF.name()));
                }
                if (repeatMode != null)
                        return repeatMode;
                if (playlist != null)
                        return playlist.repeatMode;
                if (audioService != null)
                        return audioService.getRepeatMode();
                return Playlist.RepeatMode.OFF;
        }

        /**
         * Mode 0 is MODE_PRIVATE; this named file holds the shuffle and repeat modes.
         */
        private SharedPreferences getPrefs()
        {
                return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", 0);
        }

        /**
         * The list position stored is the first fully visible row, or 0 when none is fully
         * visible, for example on an empty list. The playlist's playback state and current index
         * are stored beside it.
         */
        private void savePlaylistState()
        {
                // Save the current list position, track, and state.
                if (trackLayoutManager != null)
                {
                        int currentIndex =
                                trackLayoutManager.findFirstCompletelyVisibleItemPosition();
                        if (currentIndex == -1)
                                currentIndex = 0;
                        SharedPreferences state = getPreferences(MODE_PRIVATE);
                        if (state != null)
                        {
                                SharedPreferences.Editor stateEditor = state.edit();
                                if (stateEditor != null)
                                {
                                        stateEditor.putInt("listIndex", currentIndex);
                                        if (playlist != null)
                                        {
                                                // The state is stored by constant name, so
                                                // playlist.playbackState must not be null here.
                                                stateEditor.putString("playerState",
                                                                      playlist.playbackState.name());
                                                stateEditor.putInt("currentTrack",
                                                                   playlist.getCurrentIndex());
                                        }
                                        stateEditor.commit();
                                }
                        }
                }
        }

        /**
         * -1 means no color was given. activeColor then becomes the toolbar theme's text color
         * when the theme attribute resolves, and otherwise keeps its current value. inactiveColor
         * starts equal to activeColor and is dimmed through ThemeUtils.getInactiveColor when a
         * toolbar theme exists.
         */
        private void applyThemeColors(int titleBarColor)
        {
                if (titleBarColor == -1)
                {
                        int toolbarTheme =
                                ThemeUtils.resolveResourceId(this,
                                                             R.attr.toolbar_theme);
                        if (toolbarTheme != 0)
                        {
                                titleBarColor =
                                        ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
                                activeColor = titleBarColor;
                        }
                }
                else
                        activeColor = titleBarColor;

                inactiveColor = activeColor;
                int toolbarTheme =
                        ThemeUtils.resolveResourceId(this,
                                                     R.attr.toolbar_theme);
                if (toolbarTheme != 0)
                {
                        inactiveColor =
                                ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, toolbarTheme),
                                                            activeColor);
                }
                // Playback buttons, title and times use activeColor; the shuffle and repeat
                // indicators start in inactiveColor until the update*Icon methods retint them.
                ImageView imageView = (ImageView)findViewById(R.id.play);
                if (imageView != null)
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                imageView = (ImageView)findViewById(R.id.pause);
                if (imageView != null)
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                TextView textView = (TextView)findViewById(R.id.track_title);
                if (textView != null)
                        textView.setTextColor(activeColor);
                textView = (TextView)findViewById(R.id.time_current);
                if (textView != null)
                        textView.setTextColor(activeColor);
                imageView = (ImageView)findViewById(R.id.prev);
                if (imageView != null)
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                imageView = (ImageView)findViewById(R.id.next);
                if (imageView != null)
                        imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                imageView = (ImageView)findViewById(R.id.indicator_shuffle);
                if (imageView != null)
                        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                imageView = (ImageView)findViewById(R.id.indicator_repeat);
                if (imageView != null)
                        imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                textView = (TextView)findViewById(R.id.time_total);
                if (textView != null)
                        textView.setTextColor(activeColor);
        }

        /**
         * The pause button shows only when playing is true and the service holds this playlist;
         * otherwise play shows. For example, a service playing a different playlist gives playing
         * true but still shows the play button.
         */
        private void updatePlayPauseButtons(boolean playing)
        {
                boolean isSamePlaylist =
                        (playing == true) && (isPlayingThisPlaylist());
                if (playButton == null)
                        playButton = (ImageButton)findViewById(R.id.play);
                if (playButton != null)
                {
                        if (isSamePlaylist == true)
                                playButton.setVisibility(View.GONE);
                        else
                                playButton.setVisibility(View.VISIBLE);
                }
                if (pauseButton == null)
                        pauseButton = (ImageButton)findViewById(R.id.pause);
                if (pauseButton != null)
                {
                        if (isSamePlaylist == true)
                                pauseButton.setVisibility(View.VISIBLE);
                        else
                                pauseButton.setVisibility(View.GONE);
                }
        }

        /**
         * True only with a bound cache service, a non-empty URI and an existing file at the path
         * the cache service gives for it.
         */
        private boolean isCachedFileAvailable(String uri)
        {
                return (cacheService != null) && (uri != null) && (uri.length() > 0) &&
                       new File(cacheService.getPath(uri)).exists();
        }

        /**
         * Compares playlists only: true whenever the service holds the same playlist as this
         * screen, whether it is playing, paused or stopped.
         */
        private boolean isPlayingThisPlaylist()
        {
                return (audioService != null) && (playlist != null) &&
                       playlist.isSameAs(audioService.getPlaylist());
        }

        private void startBlinking()
        {
                if (blinkTimer != null)
                        blinkTimer.start();
        }

        /**
         * Leaves the label visible, so a stop in the middle of a blink never hides the time; it
         * does nothing before setCurrentTimeText has found the label.
         */
        private void stopBlinking()
        {
                if ((blinkTimer != null) && (currentTimeView != null))
                {
                        blinkTimer.stop();
                        currentTimeView.setVisibility(View.VISIBLE);
                }
        }

        /**
         * Looks the bar up if needed, since this can run before setupSeekBar has found it.
         */
        private void resetSeekBar()
        {
                if (seekBar == null)
                        seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar != null)
                        seekBar.setProgress(0);
                setCurrentTimeText("0:00");
        }

        /**
         * A playlist describing the source path and the stored modes is made the manager's current
         * playlist before the EXPAND intent is sent. The intent carries the resource array ids,
         * the save file name and SAVE_AFTER_EXPANDING set to true, and the spinner starts
         * afterwards.
         */
        private void expandPlaylist()
        {
                Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.action.EXPAND",
                                           null, getApplicationContext(), Audio331024_PlaylistManager.class);
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
                builder.path = "Audio331024/playlist_810944_633959_331024";
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = loadShuffleMode();
                builder.repeatMode = loadRepeatMode();
                builder.className = getClass().getName();
                Audio331024_PlaylistManager.setCurrentPlaylist(builder.build());
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID",
                                      R.array.Audio331024_track_files);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID",
                                      R.array.Audio331024_track_titles);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                                R.array.Audio331024_track_descriptions);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                                R.array.Audio331024_track_types);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                                      "Audio331024_playlist.json");
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
                startService(intent);
                startRefreshAnimation();
        }

        /**
         * Expanding the refresh item's action view shows the spinner; without the item the request
         * is remembered in progressPending for onCreateOptionsMenu.
         */
        private void startRefreshAnimation()
        {
                if (refreshMenuItem != null)
                {
                        MenuItemCompat.expandActionView(refreshMenuItem);
                        progressPending = false;
                }
                else
                        progressPending = true;
        }

        /**
         * Also clears progressPending, so a spinner requested earlier is not started later.
         */
        private void stopRefreshAnimation()
        {
                if (refreshMenuItem != null)
                        MenuItemCompat.collapseActionView(refreshMenuItem);
                progressPending = false;
        }

        /**
         * Looks the bar up anew on every call, since onStop clears it. With no service, or another
         * playlist in the service, the bar is disabled. Otherwise it takes max and position from
         * the service and gets a listener that seeks only for user drags.
         */
        private void setupSeekBar()
        {
                seekBar = (SeekBar)findViewById(R.id.seekbar);
                if (seekBar == null)
                        return;
                if ((audioService == null) || (isPlayingThisPlaylist() == false))
                {
                        seekBar.setEnabled(false);
                        return;
                }
                seekBar.setEnabled(true);
                // Without a track the bar is enabled but sits at 0.
                if (audioService.hasTrack() == true)
                {
                        // Max and progress both come from the service, so the bar's range matches
                        // the units of getPosition.
                        seekBar.setMax(audioService.getDuration());
                        // The title is only rewritten when titleView has been dropped, as onStop
                        // and playTrack do.
                        if (titleView == null)
                                setTitleText(audioService.getNowPlayingText());
                        int position = audioService.getPosition();
                        // A position of -1 shows as 0 on the bar and "0:00" in the label, and a
                        // duration of -1 shows as "0:00" in the total.
                        if (position != -1)
                        {
                                seekBar.setProgress(position);
                                setCurrentTimeText(TimeFormatter.format(position));
                        }
                        else
                        {
                                seekBar.setProgress(0);
                                setCurrentTimeText("0:00");
                        }

                        int duration = audioService.getDuration();
                        setTotalTimeText(duration != -1 ?
                                         TimeFormatter.format(duration) : "0:00");
                        // The updater is posted only while playing; progressUpdater reposts itself
                        // from then on.
                        if (audioService.isPlaying() == true)
                                seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                        seekBar.setProgress(0);
                SeekBar.OnSeekBarChangeListener listener = new SeekBar.OnSeekBarChangeListener()
                {
                        @Override
                        public void onProgressChanged(SeekBar seekBar,
                                                      int progress, boolean fromUser)
                        {
                                // Only user drags act. They seek the service only when it holds
                                // this playlist, but the time label follows the thumb either way.
                                if ((fromUser == true) && (audioService != null))
                                {
                                        if (isPlayingThisPlaylist() == true)
                                                audioService.seekTo(progress);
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
                seekBar.setOnSeekBarChangeListener(listener);
                // audioService is non-null here because the null case returned above.
                boolean isPlaying = audioService.isPlaying();
                updatePlayPauseButtons(isPlaying);
        }

        /**
         * False for a null URI and for the URI in lastBadHtml. Any other URI, and every non-null
         * URI while lastBadHtml is null, gives true.
         */
        private boolean hasNewHtml(String url)
        {
                return (url != null) && (url.equals(lastBadHtml) == false);
        }

        /**
         * statusText is updated even when the view cannot be found, so the saved state and the
         * receiver's no-track checks still see the text.
         */
        private void setTitleText(String titleText)
        {
                statusText = titleText;
                if (titleView == null)
                        titleView = (TextView)findViewById(R.id.track_title);
                if (titleView != null)
                        titleView.setText(titleText);
        }

        /**
         * Lazily finds and caches the total-time label; calls made before it exists change
         * nothing.
         */
        private void setTotalTimeText(String timeString)
        {
                if (totalTimeView == null)
                        totalTimeView = (TextView)findViewById(R.id.time_total);
                if (totalTimeView != null)
                        totalTimeView.setText(timeString);
        }

        /**
         * Same lazy lookup for the current-time label, which blinkTimer and stopBlinking also use
         * once it has been found.
         */
        private void setCurrentTimeText(String timeString)
        {
                if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                if (currentTimeView != null)
                        currentTimeView.setText(timeString);
        }

        /**
         * Without metadata, the title is the item's own title. With metadata, a non-empty song
         * title is added after a blank line, for example "Radio\n\nSong". A status of 0
         * counts as offline.
         */
        private void bindTrackInfo(AudioItem audioItem, TrackMetadata metaData)
        {
                // The metadata is compared by reference with TrackMetadata.empty().
                if ((metaData == null) || (metaData == TrackMetadata.empty()))
                {
                        trackInfoTitle = audioItem.title;
                        trackInfoShoutcast = "";
                }
                else
                {
                        // The system line separator builds the blank line between the item title
                        // and the song title.
                        String newLine = System.getProperty("line.separator");
                        trackInfoTitle = (metaData.getSongTitle().length() > 0) ?
                                        audioItem.title + newLine + newLine +
                                        metaData.getSongTitle() : audioItem.title;
                        String onlineStatus = (metaData.status != 0) ?
                                getString(R.string.metadata_status_online) :
                                getString(R.string.metadata_status_offline);
                        // Five lines: online or offline, then current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        trackInfoShoutcast = onlineStatus + newLine +
                        getString(R.string.metadata_current_listeners, 
                                  metaData.currentListeners, metaData.uniqueListeners) + newLine +
                        getString(R.string.metadata_peak_listeners, metaData.peakListeners) + newLine +
                        getString(R.string.metadata_max_listeners, metaData.maxListeners) + newLine +
                        getString(R.string.metadata_bitrate, metaData.bitrate);
                }
                // Artist, album and year are cleared on every call, so the dialog hides those
                // groups after any lookup.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                // The description always comes from the item itself.
                trackInfoDescription = audioItem.description;
        }

        /**
         * With a title, whichever of artist, album and year are present follow in parentheses,
         * separated by commas, and a remote track adds its URI after a space; without a title the
         * URI alone is used. For example, title "T", artist "A", no album and year "Y" on a remote
         * URI u gives "T (A, Y) u". The result is then wrapped in listening_to.
         */
        private String describeTrack(AudioItem track)
        {
                String describedTrack = "";
                if (track != null)
                {
                        String title = track.title;
                        if ((title != null) && (title.length() > 0))
                        {
                                String artist = track.artist;
                                String album = track.album;
                                String year = track.year;
                                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                                boolean hasAlbum = ((album != null) && (album.length() > 0));
                                boolean hasYear = ((year != null) && (year.length() > 0));
                                if (hasArtist || hasAlbum || hasYear)
                                {
                                        title += " (";
                                        if (hasArtist)
                                        {
                                                title += artist;
                                                if (hasAlbum)
                                                        title += ", " + album;
                                                if (hasYear)
                                                        title += ", " + year;
                                        }
                                        else if (hasAlbum)
                                        {
                                                title += album;
                                                if (hasYear)
                                                        title += ", " + year;
                                        }
                                        else if (hasYear)
                                        {
                                                title += year;
                                        }
                                        title += ")";
                                }
                                if (track.isRemote())
                                {
                                        if (title.length() > 0)
                                                title += " ";
                                        title += track.uri;
                                }
                                describedTrack = title;
                        }
                        else
                        {
                                title = track.uri;
                                if ((title != null) && (title.length() > 0))
                                        describedTrack = track.uri;
                        }
                }
                return getString(R.string.listening_to, describedTrack);
        }

        /**
         * Asks the manager to load the saved playlist file, passing maxAgeMillisecs as the
         * MAX_AGE_MILLISECS extra. PlaylistManagerReceiver handles the PLAYLIST_LOADED and
         * PLAYLIST_NOT_LOADED answers.
         */
        private void loadPlaylist(long maxAgeMillisecs)
        {
                Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.action.LOAD",
                                           null, this, Audio331024_PlaylistManager.class);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                                "Audio331024_playlist.json");
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", 
                                maxAgeMillisecs);
                startService(intent);
        }

        /**
         * The playlist is handed over through the manager's static current playlist, set before
         * the SAVE intent is sent; the intent itself only names the file.
         */
        private void savePlaylist()
        {
                Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.action.SAVE",
                                           null, this, Audio331024_PlaylistManager.class);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME",
                                      "Audio331024_playlist.json");
                Audio331024_PlaylistManager.setCurrentPlaylist(playlist);
                startService(intent);
        }

        /**
         * One Toast is reused, so a new message replaces the one on screen instead of queueing
         * behind it.
         */
        private void showToast(String message)
        {
                if ((message == null) || (message.length() == 0))
                        return;
                if (messageToast == null)
                        messageToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (messageToast != null)
                {
                        messageToast.setText(message);
                        messageToast.show();
                }
        }

        @Override
        public void onDelayedAdLoad()
        {
                super.onDelayedAdLoad();
                AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        }

        /**
         * The list position and playlist state are saved on every pause, so refreshTrackList can
         * restore the position later.
         */
        @Override
        protected void onPause()
        {
                super.onPause();
                savePlaylistState();
                retainingInstance = false;
        }

        /**
         * Only expandable playlists react here. After an expansion the playlist is expanded again,
         * and after a save it is reloaded with a one-day maximum age. Any other status does
         * nothing.
         */
        @Override
        protected void onRestart()
        {
                super.onRestart();
                if (playlistExpandable == true)
                {
                        AdManager.refresh();
                        PlaylistStatus status =
                                Audio331024_PlaylistManager.readStatus(this);
                        if (status == PlaylistStatus.EXPANDED)
                                expandPlaylist();
                        else if (status == PlaylistStatus.SAVED)
                                loadPlaylist(86400000L);
                }
        }

        @Override
        protected void onResume()
        {
                super.onResume();
        }

        /**
         * The keys must match those read in onCreate. The scroll offset is refreshed from the live
         * view only while the dialog is open; otherwise the key is absent and onCreate uses 0.
         */
        @Override
        public void onSaveInstanceState(Bundle outState)
        {
                super.onSaveInstanceState(outState);

                // A pending lookup is saved only when there is one; onCreate then treats it as
                // pending track info.
                if (trackInfoItem != null)
                        outState.putParcelable("GettingTrackInfo", trackInfoItem);
                outState.putString("LastBad7Html", lastBadHtml);
                outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
                if (showingTrackInfo == true)
                {
                        if (trackInfoView != null)
                        {
                                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                                if (scrollView != null)
                                {
                                        trackInfoScrollY = scrollView.getScrollY();
                                        outState.putInt("TrackInfoScrollY",
                                                                trackInfoScrollY);
                                }
                        }
                }
                outState.putString("TrackInfoTitle", trackInfoTitle);
                outState.putString("TrackInfoAlbum", trackInfoAlbum);
                outState.putString("TrackInfoArtist", trackInfoArtist);
                outState.putString("TrackInfoYear", trackInfoYear);
                outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
                outState.putString("TrackInfoDescription", trackInfoDescription);
                outState.putBoolean("StartProgressWhenActionReady", progressPending);
                outState.putBoolean("NeedRefreshAction", needRefreshAction);
                outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
                outState.putString("StatusText", statusText);
        }

        @Override
        protected void onRestoreInstanceState(Bundle savedInstanceState)
        {
                super.onRestoreInstanceState(savedInstanceState);
        }

        /**
         * Binding and receiver registration both guard against doing the work twice, and onStop
         * undoes each, so they stay paired across start and stop.
         */
        @Override
        protected void onStart()
        {
                super.onStart();

                // The player type is read again from PodcastPreferences each time the screen
                // starts.
                playerType = PodcastPreferences.getPlayerType(this);

                if ((serviceBound == false) && (serviceBinding == false))
                {
                        serviceBinding = true;
                        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", 
                                                   null, this, AudioService.class);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 
                                        0);
                        // BIND_AUTO_CREATE creates the service if needed; the START action and
                        // player type 0 travel in the bind intent.
                        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
                }

                if (serviceReceiver == null)
                {
                        IntentFilter filter =
                                new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
                        filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
                        filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
                        filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
                        filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
                        filter.addCategory(Intent.CATEGORY_DEFAULT);
                        serviceReceiver = new AudioServiceReceiver();
                        if (serviceReceiver != null)
                                registerReceiver(serviceReceiver, filter);
                }

                if (ringtoneReceiver == null)
                {
                        IntentFilter filter =
                                new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
                        filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
                        filter.addCategory(Intent.CATEGORY_DEFAULT);
                        ringtoneReceiver = new SetRingtoneReceiver();
                        if (ringtoneReceiver != null)
                                registerReceiver(ringtoneReceiver, filter);
                }

                if (playlistReceiver == null)
                {
                        IntentFilter filter =
                                new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.PLAYLIST_LOADED");
                        filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.PLAYLIST_SAVED");
                        filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        filter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331024.PlaylistManager.broadcast.ERROR");
                        filter.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistReceiver = new PlaylistManagerReceiver();
                        if (playlistReceiver != null)
                                registerReceiver(playlistReceiver, filter);
                }

                // If the service has not connected yet this only disables the bar;
                // onServiceConnected sets the bar up again.
                setupSeekBar();
        }

        /**
         * The expandable playlist is saved unless the manager is already saving. Then the sync
         * task is cancelled, the service unbound, each receiver unregistered, cached views dropped
         * and the spinner collapsed.
         */
        @Override
        protected void onStop()
        {
                super.onStop();

                if ((playlistExpandable == true) &&
                    (Audio331024_PlaylistManager.isSaving(this) == false))
                {
                        savePlaylist();
                }

                if (cacheSyncTask != null)
                {
                        cacheSyncTask.cancel(true);
                        cacheSyncTask = null;
                }

                if (serviceBound == true)
                {
                        unbindService(audioConnection);
                        serviceBound = false;
                        serviceBinding = false;
                }

                if (serviceReceiver != null)
                {
                        unregisterReceiver(serviceReceiver);
                        serviceReceiver = null;
                }

                if (ringtoneReceiver != null)
                {
                        unregisterReceiver(ringtoneReceiver);
                        ringtoneReceiver = null;
                }

                if (playlistReceiver != null)
                {
                        unregisterReceiver(playlistReceiver);
                        playlistReceiver = null;
                }
                titleView = null;
                seekBar = null;
                stopRefreshAnimation();
        }

        /**
         * retainingInstance is set here and cleared in onPause.
         */
        @Override
        public Object onRetainCustomNonConfigurationInstance()
        {
                retainingInstance = true;
                return super.onRetainCustomNonConfigurationInstance();
        }

        @Override
        protected void onUserLeaveHint() { }

        /**
         * Cancels a running lookup, forgets the pending item and the service object, and stops the
         * blink timer.
         */
        @Override
        protected void onDestroy()
        {
                super.onDestroy();
                if (trackInfoLoader != null)
                {
                        trackInfoLoader.cancel(true);
                        trackInfoLoader = null;
                }
                trackInfoItem = null;
                audioService = null;
                if (blinkTimer != null)
                {
                    blinkTimer.stop();
                }
        }

        @Override
        protected void setContentView() { setContentView(R.layout.audio_main); }

        @Override
        protected boolean getHandleCustomWindowColor() { return false; }

        /**
         * A muted color of -1 means none, which leaves the controls' background as it was. The
         * vibrant color goes to applyThemeColors, where -1 again means taking colors from the
         * theme.
         */
        @Override
        protected void onToolbarSwatchReady(int mutedColor, int vibrantColor)
        {
                if (mutedColor != -1)
                {
                        toolbarColor = mutedColor;
                        LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
                        if (layout != null)
                                layout.setBackgroundColor(toolbarColor);
                }
                applyThemeColors(vibrantColor);
        }

        @Override
        protected boolean isToolbarEnabled() { return true; }

        @Override
        protected String getActivityTitleForAnalytics() { return getString(R.string.Audio331024_activity_title); }

    @Override
    protected String getActivityTypeForAnalytics() { return "Audio"; }

    /**
     * Parent screens are listed in the activity_000_classes string array.
     */
    @Override
    public String[] getParentClassNamesArray()
        {
                return getResources().
                    getStringArray(R.array.activity_000_classes);
        }

        @Override
        protected boolean isParentReachable()
        {
                // Passes "material" to the shared navigationHelper.
                return navigationHelper.isReachable(this, "material");
        }

        /**
         * Always returns "audio_event": "Audio" lowercased is "audio", and "_event" is then
         * appended.
         */
        static private String analyticsEventName()
        {
                String result = "Audio";
                result = result.toLowerCase();
                result += "_event";
                return result;
        }

        @Override
        protected boolean isDetailActivity() { return false; }
}
