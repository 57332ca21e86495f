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

import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioService.PlaybackState;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.CacheItem.CacheState;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.AdvanceReason;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.ExpandMode;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.PlaylistExpander;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.RepeatMode;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Music player and playlist manager.
 */
public class Audio331031 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
   private static boolean initialized = true;

   /**
    * Handles navigation for Material versions of this app.
    */
   private static AndromoActivity.NavigationHelper navigationHelper = new AndromoActivity.NavigationHelper();

   /**
    * Mirrors the audio service's broadcasts onto the seek bar, the times, the title and the
    * play/pause buttons. It is registered in onStart and unregistered in onStop.
    */
   public class AudioServiceReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         // Every broadcast is dropped unless the UI playlist matches the service's list, so
         // playback of another list never touches these controls.
         String action = intent.getAction();

         // Check to see if we're playing a playlist
         if (!isPlayingPlaylist()) return;

         if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action))
         {
            // Get the state
            String state = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
            // The state extra must name a PlaybackState constant. valueOf below throws
            // NullPointerException when the extra is missing and IllegalArgumentException for an
            // unknown name.
            intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);

            // Set up the view based on the state
            switch (PlaybackState.valueOf(state))
            {
               case Preparing:
                  // Set the title
                  if (audioService != null) setTrackTitleText(audioService.getNowPlayingText());

                  // Change the Play/Pause button to pause, stop the blinking
                  // timer
                  updatePlayPauseVisibility(true);
                  // The blink timer may have hidden the time text mid-cycle, so after stopping it
                  // the text is forced visible.
                  if (blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // Set the position to zero
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");

                  break;

               // onStop clears seekBar, so it is looked up again here. The title is cleared unless
               // statusText is null or already the no-track placeholder, which stays on screen.
               case Stopped:
                  // Get the seek bar
                  if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);

                  // Clear the seek bar
                  if (seekBar != null) seekBar.setProgress(0);
                  setCurrentTimeText("0:00");

                  // Change the Pause button to Play, stop blinking timer
                  updatePlayPauseVisibility(false);
                  if (blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  // Clear the title
                  if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                     setTrackTitleText("");
                  break;

               case Playing:
                  // Refresh the playback controls
                  refreshPlaybackControls();

                  // Change the Play/Pause button to pause, stop the blinking
                  // timer
                  updatePlayPauseVisibility(true);
                  if (blinkTimer != null && currentTimeView != null)
                  {
                     blinkTimer.stop();
                     currentTimeView.setVisibility(View.VISIBLE);
                  }

                  break;

               // A pause is shown by blinking the time text. Preparing, Stopped and Playing all
               // stop the blinking.
               case Paused:
                  // Change the Pause button to Play and start blinking
                  updatePlayPauseVisibility(false);
                  if (blinkTimer != null) blinkTimer.start();

                  break;

               default:
                  break;
            }

            // Refresh the list view
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            // Rows are redrawn after every state change.
            if (adapter != null) adapter.notifyDataSetChanged();
         }

         // Position changed ****************************************************
         else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action))
         {
            // Update the position
            if (seekBar != null)
            {
               // The position uses the same unit as the seek bar's max, which
               // refreshPlaybackControls sets from getDuration. It is formatted with the same
               // TimeFormatter that getTimeText uses.
               int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
               seekBar.setProgress(position);

               // Update the time
               setCurrentTimeText(TimeFormatter.format(position));
            }
         }

         // Track changed *******************************************************
         else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action))
         {
         }

         // Now playing text changed ********************************************
         else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
         {
            // Get the text
            String text = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");

            // If the text is empty, use a default
            if (text == null || text.length() == 0) text = getString(R.string.no_track);

            // If the service is stopped and the current status isn't
            // "no track", clear the title
            else if (audioService != null && audioService.getState() == PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track)))
               text = "";

            // Set the text
            setTrackTitleText(text);
         }

         // Error ***************************************************************
         else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action))
         {
            // Get the error message and set it in the title TextView
            String message = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
            // A broadcast without a message leaves the title unchanged.
            if (message != null) setTrackTitleText(message);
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
    * Receives "ringtone set" and error messages.
    */
   public class SetRingtoneReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();

         // Neither broadcast needs any handling here
         if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action))
            "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action);
      }
   }

   /**
    * Handles "playlist loaded" messages and "playlist saved" messages.
    */
   public class PlaylistManagerReceiver extends BroadcastReceiver
   {
      @Override
      public void onReceive(Context context, Intent intent)
      {
         String action = intent.getAction();
         // The loaded and expanded branches take the list from
         // Audio331031_PlaylistManager.getCurrentPlaylist(), not from the intent. A not-loaded
         // result falls back to expandPlaylist.
         if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
         {
            // Play the new playlist afterwards only if the service was playing the current one
            boolean playAfterReload = (audioService == null) ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);

            // Save the current shuffle and repeat modes
            RepeatMode repeatMode = loadRepeatMode();
            ShuffleMode shuffleMode = loadShuffleMode();

            // Get the current playlist
            Playlist newPlaylist = Audio331031_PlaylistManager.getCurrentPlaylist();
            // playAfterReload above was computed against the playlist being replaced. It has to
            // stay before this assignment, or it would compare the service's list with the new
            // one.
            if (newPlaylist != null)
            {
               // Set the shuffle mode and repeat mode to keep what is being
               // played the same
               playlist = newPlaylist;
               // The modes come from the saved preferences, not from the loaded file, so the
               // user's current shuffle and repeat choice wins over whatever the stored playlist
               // carried.
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Hand the new playlist to the service, keeping the service's
               // track and state if its playlist is similar
               if (audioService != null)
               {
                  boolean keepServicePlaylist = false;
                  Playlist servicePlaylist = audioService.getPlaylist();
                  if (servicePlaylist != null)
                  {
                     Playlist.prepare();
                     // An identical service list skips the index lookup but still falls through.
                     // The new list then takes the service's state and is handed to the service
                     // below.
                     if (!servicePlaylist.isEqualTo(playlist))
                     {
                        // A service list that does not match means another list is playing.
                        // keepServicePlaylist then leaves the service, its track and its state
                        // untouched.
                        if (servicePlaylist.isSameAs(newPlaylist))
                        {
                           // The lists are similar, so use the track info from the
                           // service playlist
                           int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                           // The service's index is used only when it is set and still points at
                           // the item the service is playing. Otherwise the playing item is looked
                           // up in the new list. An index that stays -1 or out of range leaves the
                           // new list's own current index in place.
                           if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                           {
                              AudioItem currentItem = audioService.getCurrentItem();
                              if (currentItem != null)
                              {
                                 serviceTrackIndex = newPlaylist.indexOf(currentItem);
                                 // The lookup tries the item first and then its URL, so an item
                                 // that indexOf misses can still be matched by URL.
                                 if (serviceTrackIndex == -1) serviceTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                              } else serviceTrackIndex = -1;
                           }

                           // Set the track index
                           if (newPlaylist.isValidIndex(serviceTrackIndex))
                              newPlaylist.setCurrentIndex(serviceTrackIndex);
                        } else keepServicePlaylist = true;
                     }

                     // Use the same state
                     if (!keepServicePlaylist) newPlaylist.playbackState = audioService.getState();
                  }

                  // Assign the current playlist
                  if (!keepServicePlaylist)
                  {
                     // Reached when the service had no list or its list matched the new one. A
                     // non-matching service list is never replaced at this point.
                     audioService.setPlaylist(newPlaylist);
                     audioService.startPosition = 0;
                  }
               }

               // Refresh the list view
               refreshPlaylistView();

               // Update shuffle and repeat buttons
               updateShuffleIcon(loadShuffleMode());
               updateRepeatIcon(loadRepeatMode());
               // Only this branch saves. The expand request sent by expandPlaylist carries
               // SAVE_AFTER_EXPANDING, so the expanded branch below does not call savePlaylist.
               savePlaylist();

               // If the service was playing the previous playlist, give it
               // the new one in its place
               if (playAfterReload)
               {
                  // playlist and newPlaylist are the same object here. This step is what replaces
                  // a service list that matched the old UI list but not the new one, a case the
                  // keepServicePlaylist path above leaves alone.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }

               // Update the seek bar and buttons based on the service state
               refreshPlaybackControls();
               // A service already paused on this list gets the blinking time text, just as a
               // Paused broadcast would give it.
               if (audioService != null && isPlayingPlaylist() && audioService.getState() == PlaybackState.Paused)
               {
                  // Start the blinking timer if it's been created
                  if (blinkTimer != null) blinkTimer.start();
               }
            }
         } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
         {
            // Try expanding the playlist
            expandPlaylist();
         } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
         {
            // Play the new playlist afterwards only if the service was playing the current one
            boolean playAfterExpanding = (audioService == null) ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);

            // Save the current shuffle and repeat modes
            RepeatMode repeatMode = loadRepeatMode();
            ShuffleMode shuffleMode = loadShuffleMode();

            // Get the current playlist
            Playlist newPlaylist = Audio331031_PlaylistManager.getCurrentPlaylist();
            // hideRefreshSpinner after this block runs even when the manager has no current
            // playlist, so the spinner still stops in that case.
            if (newPlaylist != null)
            {
               // Set the shuffle mode and repeat mode to keep what is being
               // played the same
               playlist = newPlaylist;
               playlist.repeatMode = repeatMode;
               playlist.shuffleMode = shuffleMode;

               // Hand the new playlist to the service, keeping the service's
               // track and state if its playlist is similar
               if (audioService != null)
               {
                  boolean keepServicePlaylist = false;
                  Playlist servicePlaylist = audioService.getPlaylist();
                  if (servicePlaylist != null)
                  {
                     Playlist.prepare();
                     // The hand-over rules are the same as in the PLAYLIST_LOADED branch. An
                     // identical list keeps its index, a matching list takes the service's track,
                     // and a non-matching list leaves the service alone.
                     if (!servicePlaylist.isEqualTo(playlist))
                     {
                        if (servicePlaylist.isSameAs(newPlaylist))
                        {
                           // The lists are similar, so use the track info from the
                           // service playlist
                           int serviceTrackIndex = servicePlaylist.getCurrentIndex();
                           if (serviceTrackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(serviceTrackIndex), audioService.getCurrentItem()))
                           {
                              AudioItem currentItem = audioService.getCurrentItem();
                              if (currentItem != null)
                              {
                                 serviceTrackIndex = newPlaylist.indexOf(currentItem);
                                 if (serviceTrackIndex == -1) serviceTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                              } else serviceTrackIndex = -1;
                           }

                           // Set the track index
                           if (newPlaylist.isValidIndex(serviceTrackIndex))
                              newPlaylist.setCurrentIndex(serviceTrackIndex);
                        } else keepServicePlaylist = true;
                     }

                     // Use the same state
                     if (!keepServicePlaylist) newPlaylist.playbackState = audioService.getState();
                  }

                  // Assign the current playlist
                  if (!keepServicePlaylist)
                  {
                     audioService.setPlaylist(newPlaylist);
                     audioService.startPosition = 0;
                  }
               }

               // Refresh the list view
               refreshPlaylistView();

               // Update shuffle and repeat buttons
               updateShuffleIcon(loadShuffleMode());
               updateRepeatIcon(loadRepeatMode());

               // If the service was playing the old playlist, give it the
               // new one in its place
               if (playAfterExpanding)
               {
                  // As in the loaded branch, this replaces a service list that matched the old UI
                  // list but not the expanded one.
                  audioService.setPlaylist(playlist);
                  audioService.startPosition = 0;
               }
            }

            // Stop the refresh progress
            hideRefreshSpinner();
         } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
         {
         } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.ERROR".equals(action))
         {
            // Get the status
            String stringStatus = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
            if (stringStatus != null)
            {
               // valueOf throws IllegalArgumentException for a status name that is not a
               // PlaylistStatus constant.
               PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
               switch (status)
               {
                  case ERROR_LOADING:
                  case ERROR_SAVING:
                     break;

                  // The refresh spinner follows expansion, so an expansion error has to stop it.
                  // Load and save errors leave the UI as it is.
                  case ERROR_EXPANDING:
                     hideRefreshSpinner();
                     break;

                  default:
                     break;
               }
            }
         }
      }
   }

   /**
    * Synchronizes the audio cache with the playlist.
    */
   final class CacheSyncTask extends AsyncTask
   {
      /**
       * The {@link Audio331031} instance to work with.
       */
      Audio331031 activity;

      @Override
      protected final void onCancelled()
      {
      }

      @Override
      protected final void onPostExecute(Object result)
      {
         // Only continue if the task was not cancelled
         if (isCancelled()) return;

         // If the UI was changed, update
         if (((Boolean) result).booleanValue() && activity.playlistView != null)
         {
            RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
            if (adapter != null) adapter.notifyDataSetChanged();
         }
      }

      /**
       * activity must be assigned before execute, because it is dereferenced without a null check.
       * The result is always a Boolean, which onPostExecute casts.
       */
      @Override
      protected final Object doInBackground(Object[] values)
      {
         boolean changed = false;

         // Nothing to do without a playlist and the cache service
         if (activity.playlist != null && activity.cacheService != null)
         {
            // Get the cache settings
            boolean cacheEnabled = CacheSettings.isCacheEnabled();
            // Both settings are read once per run, so a change made while the task runs takes
            // effect on the next run.
            boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

            if (activity.audioService != null)
            {
               // Only get the currently playing track if it's the currently playing playlist
               boolean playingPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
               // When another list is playing, nowPlayingItem is a placeholder. The now-playing
               // checks below also require playingPlaylist, so no track of this list counts as
               // playing.
               AudioItem nowPlayingItem = playingPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

               // Process each track
               int i, count = activity.playlist.size();
               // Cancellation is checked once per track. Cache changes already made stay, and a
               // cancelled task does not refresh the list.
               for (i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem track = activity.playlist.getItem(i);
                  if (track != null)
                  {
                     String url = track.uri;
                     boolean equalsNowPlayingItem = track.isSameAs(nowPlayingItem);

                     if (activity.cacheService.isKnown(url))
                     {
                        // Get the current cache item
                        CacheItem cacheItem = activity.cacheService.getItem(url);

                        // Remove a reserve cache item whose file isn't downloaded
                        if (cacheItem.cached)
                        {
                           // isDownloaded is false whenever caching is disabled, so with caching
                           // off every reserved entry of this list is removed.
                           boolean isDownloaded = cacheEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists();
                           if (!isDownloaded)
                           {
                              activity.cacheService.setCached(url, false);
                              changed = true;
                           }
                        }

                        // Get the current state
                        CacheState state = cacheItem.state;

                        // If auto-download is enabled, download queued items
                        if (autoDownload && state == CacheState.QUEUED)
                        {
                           // Only downloadable tracks that aren't live streams
                           if (track.isCacheable() && !track.type.isLiveStream())
                              activity.cacheService.download(track.uri, false, false);
                        }

                        // If it's marked as playing, mark it as stopped unless
                        // we're playing this file
                        else if (state == CacheState.PLAYING || state == CacheState.STREAMING)
                        {
                           // A PLAYING or STREAMING mark on a track the service is not playing on
                           // this list is stale, and it is reset to STOPPED.
                           if (!playingPlaylist || !equalsNowPlayingItem)
                           {
                              activity.cacheService.setStatus(url, CacheState.STOPPED);
                              changed = true;
                           }
                        }
                     }

                     // If this track is the same as the audio service's now playing item,
                     // update its state to match
                     if (playingPlaylist && equalsNowPlayingItem)
                     {
                        // This runs whether or not the cache contained the URL above.
                        if (activity.audioService.isPlaying())
                        {
                           if (activity.audioService.isStreaming())
                              activity.cacheService.setStatus(url, CacheState.STREAMING);
                           else activity.cacheService.setStatus(url, CacheState.PLAYING);
                        } else if (activity.audioService.isPaused())
                           activity.cacheService.setStatus(url, CacheState.PAUSED);
                        else continue;

                        // Reached only after one of the setStatus calls. The continue above skips
                        // it when the service is neither playing nor paused.
                        changed = true;
                     }
                  }
               }
            } else
            {
               // Only remove reserve cache items whose files aren't downloaded
               int i, count = activity.playlist.size();
               // Without the audio service no playback states are touched. Only reserved entries
               // without a downloaded file are removed.
               for (i = 0; i < count && !isCancelled(); i++)
               {
                  AudioItem track = activity.playlist.getItem(i);
                  if (track != null)
                  {
                     String url = track.uri;
                     if (activity.cacheService.isKnown(url) && activity.cacheService.getItem(url).cached)
                     {
                        boolean isDownloaded = cacheEnabled && activity.cacheService != null && url != null && url.length() > 0 && new File(activity.cacheService.getPath(url)).exists();
                        if (!isDownloaded)
                        {
                           activity.cacheService.setCached(url, false);
                           changed = true;
                        }
                     }
                  }
               }
            }
         }

         // Return the changed flag
         return new Boolean(changed);
      }
   }

   /**
    * The audio service.
    */
   private AudioService audioService;

   /**
    * The service broadcast receiver.
    */
   private AudioServiceReceiver audioServiceReceiver;


   /**
    * Cache service objects
    */
   private boolean cacheServiceBound;
   private AudioCacheService cacheService;
   private SetRingtoneReceiver ringtoneReceiver;
   private PlaylistManagerReceiver playlistReceiver;

   /**
    * The callback that will be called when the cache service is connected.
    */
   private ServiceConnection cacheConnection = new ServiceConnection()
   {
      // Called when the connection with the service is established
      public final void onServiceConnected(ComponentName className, IBinder binder)
      {
         // Get the service from the binder
         cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceReference.get();
         // The binder must be a ServiceBinder, or the cast above throws ClassCastException. The
         // cache file is loaded as soon as the service is bound.
         cacheServiceBound = true;

         // Load the cache file
         cacheService.queueSave("Audio331031_cache.dat");
      }

      // Called when the connection with the service disconnects unexpectedly
      public final void onServiceDisconnected(ComponentName className)
      {
         // After an unexpected disconnect cacheService keeps its reference. Only the bound flag
         // and cacheLoader are cleared.
         cacheServiceBound = false;
         cacheLoader = null;
      }
   };
   /**
    * Cancelled and cleared in onStop.
    */
   private CacheSyncTask cacheSyncTask;

   /**
    * The info task, and the track that we're getting info about.
    */
   private View trackInfoView;
   int trackInfoScrollY;
   String trackInfoTitle;
   String trackInfoAlbum;
   String trackInfoArtist;
   String trackInfoYear;
   String trackInfoShoutcast;
   String trackInfoDescription;
   AudioItem trackInfoItem;
   TrackInfoTask infoTask;
   /**
    * The URL of the last stream page whose info fetch failed. isNewBadHtml compares against it so
    * that page is not fetched again, and it survives recreation under the key LastBad7Html.
    */
   volatile String lastBadHtml;

   private PlayerType playerType = PlayerType.STREAM;
   /**
    * -1 until onCreate reads the display rotation.
    */
   private int displayRotation = -1;

   /**
    * playlistExpandable is restored from saved state. initialLoad is true only after a fresh
    * creation and is cleared once the first track is started.
    */
   private boolean playlistExpandable, initialLoad;

   protected RecyclerView playlistView;
   protected LinearLayoutManager layoutManager;

   /**
    * The UI playlist. After binding it may be the very object the service plays.
    */
   private Playlist playlist;

   private PlaylistLoadTask cacheLoader;

   /**
    * The status text to restore the track title text to.
    */
   private String statusText;

   private MenuItem refreshItem;
   /**
    * startProgressWhenReady records a spinner request made before the refresh menu item exists.
    * needsRefreshAction decides whether that item stays in the menu.
    */
   private boolean startProgressWhenReady, needsRefreshAction;

   /**
    * Whether the track info dialog is showing.
    */
   boolean showingTrackInfo;

   /**
    * The play and pause buttons.
    */
   private ImageButton playButton, pauseButton;

   /**
    * The blinking timer that blinks the position text while playback is paused.
    */
   private BlinkTimer blinkTimer;

   /**
    * The position text that blinks.
    */
   private TextView currentTimeView;

   /**
    * The total time text.
    */
   private TextView totalTimeView;

   /**
    * The track title.
    */
   private TextView trackTitleView;

   /**
    * Toast used to show messages.
    */
   private Toast toast = null;

   /**
    * The seek bar used to show position.
    */
   private SeekBar seekBar;

   /**
    * The position update timer.
    */
   private Runnable progressUpdater;

   /**
    * The accent and tint colors of the playback controls.
    */
   private int accentColor = -536870913, tintColor = -536870913;

   private int toolbarColor;

   /**
    * Service binding state and feature flags.
    */
   private boolean serviceBound = false, bindRequested = false, canSetRingtone = true, canSetNotificationSound = true, canSetAlarmSound = true, canShare = false, hasShareAction = false, blinkVisible = false;

   /**
    * Handler used to run code on the UI thread.
    */
   private final Handler handler;

   /**
    * The pending set-sound request/item
    */
   int regionId = -1;
   /**
    * -1 means no pending request. The values survive the trip to the system settings screen or the
    * permission dialog, and they are cleared once that request finishes.
    */
   private int pendingRequestCode = -1, pendingItemIndex = -1;
   private boolean configChanging;

   /**
    * The callback that will be called when the service is connected.
    */
   private ServiceConnection serviceConnection = new ServiceConnection()
   {
      // Called when the connection with the service is established
      public final void onServiceConnected(ComponentName className, IBinder binder)
      {
         // Get the service from the binder
         audioService = (AudioService) ((ServiceBinder) binder).serviceReference.get();
         serviceBound = true;

         // Update the playback controls
         refreshPlaybackControls();

         // If the service's state is paused, start the blinking timer
         if (audioService.getState() == PlaybackState.Paused)
         {
            // Start the blinking timer if it's been created
            if (blinkTimer != null) blinkTimer.start();
         }

         // If we already have a playlist, set the service playlist to it
         if (playlist != null && audioService != null)
         {
            // See if the current service has a playlist
            Playlist servicePlaylist = audioService.getPlaylist();
            // A service with no list, or an empty one, takes the UI list with auto-advance off.
            if (servicePlaylist == null || servicePlaylist.size() == 0)
            {
               // Set the service's playlist to be the same as the UI
               // playlist
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
            } else
            {
               // Check to see if the service's playlist and the UI playlist
               // are the same
               if (playlist.isSameAs(servicePlaylist))
               {
                  // Set the UI playlist to be the same as the service
                  playlist = servicePlaylist;

                  // playlist is now the service's own object, so changes the service makes to its
                  // index and state show in the list without copying. A service playing a
                  // non-matching list is left as it is.
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);

                  // Refresh the list view
                  PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                  // The adapter must point at the adopted object as well, or it would keep drawing
                  // the old list.
                  if (adapter != null)
                     adapter.setPlaylist(servicePlaylist);
               }
            }

            // If this is our initial load...
            if (initialLoad)
            {
               // Start playing the first track if the service is stopped, or paused on another list
               boolean sameList = playlist.isSameAs(audioService.getPlaylist());
               if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                  playTrackAt(0);

               // We're no longer in the initial load state
               initialLoad = false;
            }
         }

         // Set the shuffle and repeat buttons
         updateShuffleIcon(loadShuffleMode());
         // Above this, initialLoad starts track 0 on the first bind whatever the service's state,
         // while refreshPlaylistView checks the state first. Whichever runs first clears the flag.
         updateRepeatIcon(loadRepeatMode());
      }

      // Called when the connection with the service disconnects unexpectedly
      public final void onServiceDisconnected(ComponentName className)
      {
         // audioService keeps its reference after an unexpected disconnect. playTrackAt binds
         // again when it finds serviceBound false.
         serviceBound = false;
      }
   };

   /**
    * Gets the description for a track.
    *
    * @param track The track.
    * @return A description of the track.
    */
   private String describeTrack(AudioItem track)
   {
      // Initialize the result
      String result = "";

      // If we have a track...
      if (track != null)
      {
         // If we have a title...
         String title = track.title;
         // Example: title "T", artist "A", year "Y" and no album give "T (A, Y)". A stream then
         // appends a space and its URL.
         if (title != null && title.length() > 0)
         {
            // Add the artist (album, year) to the title
            String artist = track.artist;
            String album = track.album;
            String year = track.year;
            boolean hasArtist = artist != null && artist.length() > 0, hasAlbum = album != null && album.length() > 0, hasYear = year != null && year.length() > 0;
            // Parentheses are added only when at least one of artist, album or year is non-empty.
            if (hasArtist || hasAlbum || hasYear)
            {
               result = title + " (";
               if (hasArtist)
               {
                  result += artist;
                  if (hasAlbum)
                     result += ", " + album;
                  if (hasYear)
                     result += ", " + year;
               } else if (hasAlbum)
               {
                  result += album;
                  if (hasYear)
                     result += ", " + year;
               } else if (hasYear)
                  result += year;
               result += ")";
            } else result = title;

            // Add the URL if we're a stream
            if (track.isRemote())
            {
               // If we already have a result, separate it
               if (result.length() > 0) result += " ";

               // Add the file name
               result += track.uri;
            }
         } else
         {
            // Use the file name as the description
            String file = track.uri;
            // Without a title the URL alone is used, with no stream suffix. With neither, an empty
            // string is passed into the listening_to format.
            if (file != null && file.length() > 0) result = track.uri;
         }
      }

      // Return the result
      return getString(R.string.listening_to, result);
   }

   /**
    * requestType 1, 2 and 3 stand for ringtone, notification sound and alarm sound. The same
    * numbers serve as permission request codes and are matched in onRequestPermissionsResult.
    */
   private void setRingtoneWithPermission(int requestType, int audioTrack)
   {
      // Save the type and track for later
      pendingRequestCode = requestType;
      pendingItemIndex = audioTrack;

      // If we don't have permission yet...
      if (ContextCompat.checkSelfPermission(Audio331031.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
      {
         // Request permission
         if (ActivityCompat.shouldShowRequestPermissionRationale(Audio331031.this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
         {
            // Explain why we need the permission
            showChoiceDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface dialog, int which)
               {
                  switch (which)
                  {
                     // pendingRequestCode equals requestType at this point, so the permission
                     // result lands on the same case.
                     case DialogInterface.BUTTON_POSITIVE: // OK
                        // Request the permission
                        ActivityCompat.requestPermissions(Audio331031.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                        break;

                     default: // Cancel
                        // Forget the pending settings
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                        break;
                  }
               }
            }, new DialogInterface.OnCancelListener()
            {
               // Cancelled
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Forget the pending settings
                  pendingRequestCode = -1;
                  pendingItemIndex = -1;
               }
            });
         } else
         {
            // Request the permission
            ActivityCompat.requestPermissions(Audio331031.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestType);
         }
      } else
      {
         // Set the ringtone
         switch (requestType)
         {
            // Any other requestType starts nothing but still clears the pending request.
            case 1:
               startSetRingtoneService(audioTrack, RingtoneManager.TYPE_RINGTONE);
               break;
            case 2:
               startSetRingtoneService(audioTrack, RingtoneManager.TYPE_NOTIFICATION);
               break;
            case 3:
               startSetRingtoneService(audioTrack, RingtoneManager.TYPE_ALARM);
               break;
         }

         // Clear the pending settings
         pendingRequestCode = -1;
         pendingItemIndex = -1;
      }
   }

   /**
    * Expands the playlist.
    */
   private void expandPlaylist()
   {
      // Create an expander
      Intent expandIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331031_PlaylistManager.class);
      // The built list is set as the manager's current playlist before the service is started with
      // the expand action. The receiver later reads the result through getCurrentPlaylist.
      PlaylistExpander expander = new PlaylistExpander(this);
      expander.path = "Audio331031/playlist_810944_633959_331031";
      expander.expandMode = ExpandMode.AUTOMATIC;
      expander.shuffleMode = loadShuffleMode();
      expander.repeatMode = loadRepeatMode();
      expander.className = getClass().getName();
      Audio331031_PlaylistManager.setCurrentPlaylist(expander.build());

      // Add the resource extras
      expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331031_track_files);
      expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331031_track_titles);
      expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331031_track_descriptions);
      expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331031_track_types);
      expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331031_playlist.json");
      // The manager is asked to save after expanding, which is why the PLAYLIST_EXPANDED branch
      // does not call savePlaylist. The spinner shown next stops on PLAYLIST_EXPANDED or an
      // ERROR_EXPANDING status.
      expandIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(expandIntent);

      // Show the refresh spinner
      showRefreshSpinner();
   }

   /**
    * maxAgeMilliSecs is passed on to the manager. Callers pass 86400000 (24 hours), except
    * onCreate, which passes 0 when track info was showing or being fetched at recreation.
    */
   private void requestPlaylistLoad(long maxAgeMilliSecs)
   {
      // Ask the playlist manager to load the playlist
      Intent loadIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.action.LOAD", null, this, Audio331031_PlaylistManager.class);
      loadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331031_playlist.json");
      loadIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
      startService(loadIntent);
   }

   /**
    * Shows the track info dialog for an item.
    *
    * @param item The item to show track info for.
    * @param info The stream metadata of the item.
    */
   private void getTrackInfo(final AudioItem item, final TrackMetadata info)
   {
      // The info task is done
      infoTask = null;
      // Clearing trackInfoItem here means onSaveInstanceState no longer stores it, so a recreation
      // after the result does not start another fetch.
      trackInfoItem = null;

      // If the handler is available...
      if (handler != null)
      {
         // Run the code on the UI thread
         handler.post(new Runnable()
         {
            // Listener callbacks are moved onto the handler's thread, the one that constructed the
            // activity, before any dialog is touched.
            public void run()
            {
               // Remove the "getting track info" dialog
               removeDialog(3);

               // Get the title from the metadata
               String newline = System.getProperty("line.separator");
               String shoutcast;
               // info is compared by reference with TrackMetadata.empty(), the value the failure
               // paths in onPrepareDialog pass.
               if (info != null && info != TrackMetadata.empty())
               {
                  // Use the title and song title if available
                  trackInfoTitle = info.getSongTitle().length() > 0 ? item.title + newline + newline + info.getSongTitle() : item.title;
                  // Example: item title "T" and song title "S" give "T", a blank line, then "S",
                  // joined with the platform line separator. The status, listener and bitrate
                  // lines go into the shoutcast section.
                  shoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newline + getString(R.string.metadata_peak_listeners, info.peakListeners) + newline + getString(R.string.metadata_max_listeners, info.maxListeners) + newline + getString(R.string.metadata_bitrate, info.bitrate);
               } else
               {
                  // Use just the title and an empty description
                  trackInfoTitle = item.title;
                  shoutcast = "";
               }

               // Set the track info
               trackInfoShoutcast = shoutcast;
               // Empty artist, album and year hide those rows in onPrepareDialog.
               trackInfoArtist = "";
               trackInfoAlbum = "";
               trackInfoYear = "";
               trackInfoDescription = item.description;
               // A new result always opens scrolled to the top.
               trackInfoScrollY = 0;

               // Show the track info dialog
               showingTrackInfo = true;
               // Dialog 2 is the track info dialog that onPrepareDialog fills in. Dialog 3, the
               // progress dialog, was removed above.
               showDialog(2);

               isNewBadHtml(item.uri);
            }
         });
      }
   }

   /**
    * The steps the track-info helpers (Audio331031$16 to $19) take on this screen:
    * handleTrackMetadata hands a stream's status to getTrackInfo, resetTrackInfo forgets the
    * finished lookup, scrollTrackInfoToTop opens the info at its top.
    */
   static void handleTrackMetadata(Audio331031 activity, AudioItem item, TrackMetadata info)
   {
      activity.getTrackInfo(item, info);
   }

   static void resetTrackInfo(Audio331031 activity)
   {
      activity.infoTask = null;
      activity.trackInfoItem = null;
   }

   static void scrollTrackInfoToTop(Audio331031 activity)
   {
      activity.trackInfoScrollY = 0;
   }

   /**
    * Gets the preferences DB in private mode.
    *
    * @return The preferences DB in private mode.
    */
   private SharedPreferences getPlayerPreferences()
   {
      // Shared by loadRepeatMode, loadShuffleMode and both setters. It is separate from
      // getPreferences, which holds the list position.
      return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", MODE_PRIVATE);
   }

   /**
    * Stored under REPEAT_MODE with OFF as the default. A stored name that is not a RepeatMode
    * constant makes valueOf throw. The playlist or service fallback applies only when no
    * preferences object is returned.
    */
   private RepeatMode loadRepeatMode()
   {
      // Load the repeat mode
      RepeatMode repeatMode = null;
      SharedPreferences settings = getPlayerPreferences();
      if (settings != null)
         repeatMode = RepeatMode.valueOf(settings.getString("REPEAT_MODE", RepeatMode.OFF.name()));

      // If we don't have settings, get the mode from the UI playlist or the
      // service
      return repeatMode == null ? (playlist != null ? playlist.repeatMode : audioService != null ? audioService.getRepeatMode() : RepeatMode.OFF) : repeatMode;
   }

   /**
    * The shuffle mode lives under the key PLAYLIST_MODE, the same key setShuffleMode writes, with
    * SEQUENTIAL as the default.
    */
   private ShuffleMode loadShuffleMode()
   {
      // Load the playlist mode
      ShuffleMode playlistMode = null;
      SharedPreferences settings = getPlayerPreferences();
      if (settings != null)
         playlistMode = ShuffleMode.valueOf(settings.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));

      // If we don't have settings, get the mode from the UI playlist or the
      // service
      return playlistMode == null ? (playlist != null ? playlist.shuffleMode : audioService != null ? audioService.getShuffleMode() : ShuffleMode.SEQUENTIAL) : playlistMode;
   }

   /**
    * Initializes a new instance of the {@link Audio331031} class.
    */
   public Audio331031()
   {
      // Initialize the handler
      handler = new Handler();

      // Initialize the progress updater
      progressUpdater = new Runnable()
      {
         // Reschedules itself every 1000 ms, but only while the service is playing and seekBar is
         // set. onStop clears seekBar, which ends the loop.
         public void run()
         {
            if (audioService != null)
            {
               // Set the seek bar position based on the audio service
               if (seekBar != null)
               {
                  int position = audioService.getPosition();
                  if (position != -1)
                  {
                     seekBar.setProgress(position);
                     setCurrentTimeText(getTimeText(position));
                  } else
                  {
                     // A position of -1 is passed on as is. ProgressBar clamps progress into its
                     // range, so the bar shows the start.
                     seekBar.setProgress(position);
                     setCurrentTimeText("0:00");
                  }

                  // Check again in 1 second
                  if (audioService.isPlaying())
                     seekBar.postDelayed(progressUpdater, 1000);
               }
            }
         }
      };

      // Initialize the blinking timer callback
      blinkTimer = new BlinkTimer(new Runnable()
      {
         @Override
         public void run()
         {
            if (currentTimeView != null)
            {
               // blinkVisible flips on every tick, so visibility alternates. Callers that stop the
               // timer set the view visible themselves.
               currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
               blinkVisible = !blinkVisible;
            }
         }
      });
   }

   /**
    * Refreshes the seek bar, times and play/pause buttons from the audio service state.
    */
   private void refreshPlaybackControls()
   {
      // The seek bar is looked up on every call because onStop clears the field. playTrackAt
      // clears trackTitleView so that the next call here writes the new title.
      seekBar = (SeekBar) findViewById(R.id.seekbar);

      if (seekBar != null)
      {
         // If a playlist is being played, enable the seek bar
         if (audioService != null && isPlayingPlaylist())
         {
            // The max is set from the duration before the progress, so the new position is not
            // clamped to the previous track's length.
            seekBar.setEnabled(true);

            // If the service is ready, set the seek bar properties
            if (audioService.hasTrack())
            {
               // Set the seek bar range
               seekBar.setMax(audioService.getDuration());

               // Set the track title if we don't already have a title
               if (trackTitleView == null) setTrackTitleText(audioService.getNowPlayingText());

               // Set the seek bar position
               int position = audioService.getPosition();
               // -1 from getPosition means no position, and it is shown as 0:00.
               if (position != -1)
               {
                  seekBar.setProgress(position);
                  setCurrentTimeText(getTimeText(position));
               } else
               {
                  seekBar.setProgress(0);
                  setCurrentTimeText("0:00");
               }

               // Set the total time
               int duration = audioService.getDuration();
               // A duration of -1 is shown as 0:00.
               if (duration != -1) setTotalTimeText(getTimeText(duration));
               else setTotalTimeText("0:00");

               // If playback has started, start the progress update
               // callback
               if (audioService.isPlaying())
                  seekBar.postDelayed(progressUpdater, 1000);
            } else seekBar.setProgress(0);

            // Add a listener to the seek bar to update the position
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
            {
               // The listener is replaced on every call. A user drag seeks only while this list is
               // the one the service plays, but the time text follows the drag either way.
               public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
               {
                  // Only seek if the user is doing it
                  if (fromUser && audioService != null)
                  {
                     // Only seek if we're playing a playlist
                     if (isPlayingPlaylist())
                        audioService.seekTo(progress);

                     // Update the position
                     setCurrentTimeText(getTimeText(progress));
                  }
               }

               public void onStartTrackingTouch(SeekBar seekBar)
               {
               }

               public void onStopTrackingTouch(SeekBar seekBar)
               {
               }
            });

            // Update the play/pause button
            updatePlayPauseVisibility(audioService.isPlaying());
         } else
         {
            // No playlist is being played -- disable the seek bar
            seekBar.setEnabled(false);
         }
      }
   }

   /**
    * Sets the playlist position and starts playing the specified track.
    *
    * @param index The track index, relative to zero.
    */
   private void playTrackAt(int index)
   {
      // Set the UI track index
      if (playlist != null)
         playlist.setCurrentIndex(index);

      // Use the UI playlist entry
      PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
      // The track comes from the adapter, so nothing starts while no adapter is set. The service
      // receives the index as TRACK_INDEX, not the item.
      AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;
      if (track != null)
      {
         // Create the intent and start the audio service
         if (audioService != null)
         {
            // Nothing is started until the service is bound. onServiceConnected handles the
            // initial load instead.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
            startService(serviceIntent);

            // Clear the old track title text view
            trackTitleView = null;

            // Bind to the service if we aren't bound already
            if (!serviceBound)
            {
               // Bind to the service
               bindRequested = true;
               // serviceBound can be false while audioService is still set after an unexpected
               // disconnect. Binding again here restores the connection.
               bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else refreshPlaybackControls();
         }
      }
   }

   /**
    * Displays an AlertDialog with OK and Cancel buttons.
    *
    * @param message        The message to display.
    * @param listener       The listener for the OK and Cancel buttons.
    * @param cancelListener The listener called when the dialog is cancelled.
    */
   private void showChoiceDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
   {
      new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
   }

   /**
    * Exactly one of play and pause is visible. Playing counts only when the UI list is the one the
    * service holds.
    */
   private void updatePlayPauseVisibility(boolean playing)
   {
      // If nothing is playing, show Play
      playing = playing && isPlayingPlaylist();

      // Update the play button
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setVisibility(playing ? View.GONE : View.VISIBLE);

      // Update the pause button
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
      if (pauseButton != null)
         pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
   }

   /**
    * True for any non-null URL other than the last failed one. null never counts as new.
    */
   private boolean isNewBadHtml(String html)
   {
      return html != null && !html.equals(lastBadHtml);
   }

   private static String getTimeText(int milliseconds)
   {
      return TimeFormatter.format(milliseconds);
   }

   /**
    * Unlike setRingtoneWithPermission, this always shows the explanation first. OK opens the
    * system write-settings screen with request code 50, which onActivityResult handles.
    */
   private void requestWriteSettingsPermission(final int settingType, int audioTrack)
   {
      // Save the type and track for later
      pendingRequestCode = settingType;
      pendingItemIndex = audioTrack;

      {
         // Explain why we need the permission
         showChoiceDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener()
         {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
               switch (which)
               {
                  case DialogInterface.BUTTON_POSITIVE: // OK
                     Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                     intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                     startActivityForResult(intent, 50);
                     break;

                  default: // Cancel
                     // Forget the pending settings
                     pendingRequestCode = -1;
                     pendingItemIndex = -1;
                     break;
               }
            }
         }, new DialogInterface.OnCancelListener()
         {
            // Cancelled
            @Override
            public void onCancel(DialogInterface dialog)
            {
               // Forget the pending settings
               pendingRequestCode = -1;
               pendingItemIndex = -1;
            }
         });
      }
   }

   /**
    * Shows a toast.
    *
    * @param message The toast message.
    */
   private void showToast(String message)
   {
      // Null or empty messages are ignored. The one Toast is reused, so a new message replaces the
      // text of the current one.
      if (message != null && message.length() > 0)
      {
         if (toast == null)
            toast = Toast.makeText(Audio331031.this, "", Toast.LENGTH_SHORT);
         if (toast != null)
         {
            toast.setText(message);
            toast.show();
         }
      }
   }

   /**
    * actionBarColor -1 means the accent is taken from the toolbar theme. If that attribute
    * resolves to 0, accentColor keeps its previous value. tintColor starts equal to the accent and
    * is replaced by the theme's tint when one is available.
    */
   private void applyThemeColors(int actionBarColor)
   {
      // Determine the accent color
      if (actionBarColor == -1)
      {
         int toolbarTheme = ThemeUtils.resolveResourceId(Audio331031.this, R.attr.toolbar_theme);
         if (toolbarTheme != 0)
            accentColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(Audio331031.this, toolbarTheme));
      } else accentColor = actionBarColor;

      // Set the tint
      tintColor = accentColor;
      int toolbarTheme = ThemeUtils.resolveResourceId(Audio331031.this, R.attr.toolbar_theme);
      if (toolbarTheme != 0)
         tintColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(Audio331031.this, toolbarTheme), accentColor);

      // Update the playback control colors
      ImageView accentView = (ImageView) findViewById(R.id.play);
      if (accentView != null) accentView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      accentView = (ImageView) findViewById(R.id.pause);
      if (accentView != null) accentView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);

      // Set the status text color
      TextView accentTextView = (TextView) findViewById(R.id.track_title);
      if (accentTextView != null) accentTextView.setTextColor(accentColor);
      accentTextView = (TextView) findViewById(R.id.time_current);
      if (accentTextView != null) accentTextView.setTextColor(accentColor);

      // Get the music control views
      accentView = (ImageView) findViewById(R.id.prev);
      if (accentView != null) accentView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      accentView = (ImageView) findViewById(R.id.next);
      if (accentView != null) accentView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
      accentView = (ImageView) findViewById(R.id.indicator_shuffle);
      // The shuffle and repeat indicators get the tint here. updateShuffleIcon and
      // updateRepeatIcon switch them to the accent for active modes.
      if (accentView != null) accentView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      accentView = (ImageView) findViewById(R.id.indicator_repeat);
      if (accentView != null) accentView.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
      accentTextView = (TextView) findViewById(R.id.time_total);
      if (accentTextView != null) accentTextView.setTextColor(accentColor);
   }

   /**
    * Checks run in this order: mounted external storage, a playlist, a valid index, not a live
    * stream, and telephony for ringtones. Each failure shows a long toast and starts nothing.
    * settingType must be one of the three RingtoneManager types, or getRingtoneTypeName throws on
    * the error paths.
    */
   private void startSetRingtoneService(int itemIndex, int settingType)
   {
      // Make sure we have a mounted storage facility
      if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
      {
         // If we have a playlist...
         if (playlist != null)
         {
            // Get the selected item
            AudioItem ringtone = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
            if (ringtone != null)
            {
               // Make sure it's not a live stream
               if (ringtone.type.isLiveStream())
               {
                  Toast.makeText(Audio331031.this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(settingType)), Toast.LENGTH_LONG).show();
                  return;
               }

               // Make sure it's a phone if we're setting the ringtone and have
               // a Wi-Fi-only tablet
               if (!hasTelephony() && settingType == RingtoneManager.TYPE_RINGTONE)
               {
                  Toast.makeText(Audio331031.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                  return;
               }

               // Start the set sound service
               Intent serviceIntent = new Intent(Audio331031.this, SetRingtoneService.class);
               // The item, the playlist folder and the type go to SetRingtoneService. Its
               // RINGTONE_SET and ERROR broadcasts go to SetRingtoneReceiver.
               serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", ringtone);
               serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
               serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", settingType);
               startService(serviceIntent);
            } else
            {
               // Display an error message
               Toast.makeText(Audio331031.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
               return;
            }
         } else
         {
            // Display an error message
            Toast.makeText(Audio331031.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
         }
      } else
      {
         // No external storage available
         Toast.makeText(Audio331031.this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(settingType)), Toast.LENGTH_LONG).show();
      }
   }

   private void setTotalTimeText(String timeText)
   {
      if (totalTimeView == null) totalTimeView = (TextView) findViewById(R.id.time_total);
      if (totalTimeView != null) totalTimeView.setText(timeText);
   }

   private void setCurrentTimeText(String timeText)
   {
      if (currentTimeView == null)
         currentTimeView = (TextView) findViewById(R.id.time_current);
      if (currentTimeView != null)
         currentTimeView.setText(timeText);
   }

   /**
    * statusText keeps the last title. onSaveInstanceState saves it, and the service receiver
    * compares it with the no-track placeholder.
    */
   private void setTrackTitleText(String text)
   {
      // Remember the text so it can be restored
      statusText = text;
      if (trackTitleView == null)
         trackTitleView = (TextView) findViewById(R.id.track_title);
      if (trackTitleView != null)
         trackTitleView.setText(text);
   }

   private String getRingtoneTypeName(int ringtoneType)
   {
      switch (ringtoneType)
      {
         case RingtoneManager.TYPE_RINGTONE:
            return getString(R.string.ringtone);

         case RingtoneManager.TYPE_NOTIFICATION:
            return getString(R.string.notification_sound);

         case RingtoneManager.TYPE_ALARM:
            return getString(R.string.alarm_sound);

         default:
            // Only TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM have names. Anything else
            // throws IllegalArgumentException.
            throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
   }

   private static String getAnalyticsEventName()
   {
      // Gives "audio_event".
      return "Audio".toLowerCase() + "_event";
   }

   @Override
   protected String getActivityTitleForAnalytics()
   {
      return getString(R.string.Audio331031_activity_title);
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

   /**
    * Gets the class names of this class's parents.
    *
    * @return An array of class names that identify the parents of this class.
    */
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
         // Write settings just came back -- check for the permission
         case 50:
            // Code 50 is the write-settings screen opened by requestWriteSettingsPermission. A
            // grant resumes the pending sound request, which may still need the storage
            // permission.
            if (canWriteSettings())
            {
               // Set the ringtone if we have a pending request
               if (pendingRequestCode != -1 && pendingItemIndex != -1)
                  setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
            } else
            {
               // Forget any pending request
               pendingRequestCode = -1;
               pendingItemIndex = -1;
            }
            break;
      }

      // Call the base class implementation
      super.onActivityResult(requestCode, resultCode, data);
   }

   @Override
   public void onBackPressed()
   {
      super.onBackPressed();
   }

   /**
    * Responds to clicks on playback buttons.
    *
    * @param view The view that was clicked.
    */
   @Override
   public void onClick(View view)
   {
      if (view != null)
      {
         int viewId = view.getId();
         if (viewId == R.id.play)
         {
            // Start playing
            if (audioService != null)
            {
               // Play does nothing until the service is bound. The UI list replaces the service's
               // list on each press.
               audioService.setPlaylist(playlist);
               audioService.startPosition = 0;
               Intent serviceIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
               // With no playlist the index sent is 0; otherwise the playlist's own current index
               // is sent.
               serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
               serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
               startService(serviceIntent);

               // Track the event
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
         } else if (viewId == R.id.pause)
         {
            // Pause
            if (audioService != null)
            {
               Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
         } else if (viewId == R.id.stop)
         {
            // Stop
            if (audioService != null)
            {
               Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            }
         } else if (viewId == R.id.prev)
         {
            // If we're playing the playlist, go to the previous track
            if (isPlayingPlaylist())
            {
               // When the service holds another list, prev and next only move the UI cursor and
               // redraw the rows, without starting playback.
               Intent serviceIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            } else
            {
               // Go to the previous track without playing it
               if (playlist != null)
               {
                  playlist.previous();

                  // Update the list view
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               } else
               {
                  // Display an error message
                  Toast.makeText(Audio331031.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (viewId == R.id.next)
         {
            // If we're playing the playlist, go to the next track
            if (isPlayingPlaylist())
            {
               Intent serviceIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
               startService(serviceIntent);
            } else
            {
               // Go to the next track without playing it
               if (playlist != null)
               {
                  playlist.advance(AdvanceReason.MANUAL);

                  // Update the list view
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               } else
               {
                  // Display an error message
                  Toast.makeText(Audio331031.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
               }
            }
         } else if (viewId == R.id.indicator_shuffle)
         {
            // Get the current mode
            ShuffleMode currentMode = loadShuffleMode();

            // Toggle shuffle
            if (currentMode == ShuffleMode.SEQUENTIAL)
               setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
               setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
         } else if (viewId == R.id.indicator_repeat)
         {
            // Get the current mode
            RepeatMode currentMode = loadRepeatMode();

            // Cycle through off, one track and all tracks
            switch (currentMode)
            {
               // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF. Shuffle above toggles
               // between SHUFFLE and SEQUENTIAL.
               case OFF:
                  setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                  break;

               case ONE_TRACK:
                  setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                  break;

               case ALL_TRACKS:
                  setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                  break;

               default:break;
            }
         }
      }
   }

   /**
    * Sets the shuffle mode for the audio service and for the UI playlist.
    *
    * @param mode    The shuffle mode.
    * @param message The confirmation message to display.
    */
   private void setShuffleMode(ShuffleMode mode, String message)
   {
      // Set the mode on the UI playlist and, if it's random, shuffle the
      // playlist
      if (playlist != null)
      {
         playlist.shuffleMode = mode;
         // Switching back to SEQUENTIAL only changes the mode; no reordering is done here.
         if (mode == ShuffleMode.SHUFFLE)
            playlist.shuffle();
      }

      // Set the audio service shuffle mode
      Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
      if (servicePlaylist != null)
      {
         servicePlaylist.shuffleMode = mode;

         // Shuffle the service playlist unless it has the UI playlist's order
         if (mode == ShuffleMode.SHUFFLE)
         {
            // When the service plays the same object as the UI, the shuffle above has already
            // reordered it and hasSameOrder holds, so it is not shuffled twice. A separate list
            // with a different order is shuffled on its own.
            boolean shuffle = playlist != null ? (!servicePlaylist.hasSameOrder(playlist)) : true;
            if (shuffle) servicePlaylist.shuffle();
         }
      }

      // Update the shuffle icon
      updateShuffleIcon(mode);

      // Save the setting
      SharedPreferences settings = getPlayerPreferences();
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            // The options menu passes a null message, which shows no toast below.
            editor.putString("PLAYLIST_MODE", mode.name());
            editor.commit();
         }
      }

      // Display a message
      if (message != null && message.length() > 0) showToast(message);
   }

   private void updateShuffleIcon(ShuffleMode mode)
   {
      final ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
      if (shuffleIcon != null)
      {
         switch (mode)
         {
            case SEQUENTIAL:
               shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;

            case SHUFFLE:
               // SHUFFLE keeps the current drawable and only switches to the accent color.
               shuffleIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               shuffleIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
               shuffleIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * Sets the repeat mode for the audio service and for the UI playlist.
    *
    * @param mode    The repeat mode.
    * @param message The confirmation message to display.
    */
   private void setRepeatMode(RepeatMode mode, String message)
   {
      // Set the repeat mode on the service
      if (audioService != null)
      {
         // The service gets the mode through setRepeatMode, not through its playlist object.
         audioService.setRepeatMode(mode);
      }

      // Set it on the UI playlist
      if (playlist != null)
         playlist.repeatMode = mode;

      // Update the repeat icon
      updateRepeatIcon(mode);

      // Save the setting
      SharedPreferences settings = getPlayerPreferences();
      if (settings != null)
      {
         SharedPreferences.Editor editor = settings.edit();
         if (editor != null)
         {
            editor.putString("REPEAT_MODE", mode.name());
            editor.commit();
         }
      }

      // Display a message
      if (message != null && message.length() > 0) showToast(message);
   }

   private void updateRepeatIcon(RepeatMode mode)
   {
      final ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
      if (repeatIcon != null)
      {
         switch (mode)
         {
            case OFF:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;

            case ONE_TRACK:
               // ONE_TRACK has its own drawable. ALL_TRACKS shares OFF's drawable and differs only
               // by the accent color.
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
               repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            case ALL_TRACKS:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(ThemeUtils.resolveColor(Audio331031.this, R.attr.colorPrimary));
               repeatIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
               break;

            default:
               repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
               repeatIcon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
               break;
         }
      }
   }

   /**
    * The row position is used directly as the playlist index by playTrackAt.
    */
   @Override
   public void onItemClick(int position)
   {
      // Check for an invalid position
      if (position < 0) return;

      // Play the file
      playTrackAt(position);

      // Log a play event
      getAnalyticsEventName();
      getActivityTitleForAnalytics();
   }

   /**
    * The group id carries the action and the item id carries the row position, which
    * onContextItemSelected reads back as the track index. Groups: 6 track info, 1 ringtone, 2
    * notification sound, 3 alarm sound, 4 share.
    */
   @Override
   public void onCreateItemContextMenu(ContextMenu menu, int position)
   {
      if (playlist != null && playlist.isValidIndex(position))
      {
         // Use the track title as the header, and offer track info
         AudioItem track = playlist.getItem(position);
         if (track != null)
         {
            menu.setHeaderTitle(track.title);
            // The track-info entry appears only for a non-null track.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
         } else
         {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
         }

         // Add the sound and share items
         if (canSetRingtone && hasTelephony())
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
         if (canSetNotificationSound)
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
         if (canSetAlarmSound)
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
         if (canShare)
            menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
   }

   @Override
   public boolean onContextItemSelected(MenuItem item)
   {
      // If we don't have an item, do nothing
      int id = item.getItemId();
      // Items with id -1 carry no row and go to the base class.
      if (id == -1) return super.onContextItemSelected(item);

      // Take action based on the item
      int groupId = item.getGroupId();

      // Track info
      if (groupId == 6)
      {
         if (playlist != null)
         {
            AudioItem track = playlist.getItem(id);
            if (track != null)
            {
               track.type.isLiveStream();
               // Dialog 3 shows progress. onPrepareDialog reads trackInfoItem and starts the
               // fetch.
               trackInfoItem = track;
               showDialog(3);
            }
         }
         return true;
      }

      Intent intent;
      AudioItem track;
      switch (groupId)
      {
         // Ringtone
         case 1:
            if (canSetRingtone)
            {
               // Without write-settings access, the system settings screen comes first.
               // setRingtoneWithPermission then deals with the storage permission.
               if (canWriteSettings())
                  setRingtoneWithPermission(1, id);
               else
                  requestWriteSettingsPermission(1, id);
               return true;
            }

            break;

         // Notification sound
         case 2:
            if (canSetNotificationSound)
            {
               if (canWriteSettings())
                  setRingtoneWithPermission(2, id);
               else
                  requestWriteSettingsPermission(2, id);
               return true;
            }
            break;

         // Alarm sound
         case 3:
            if (canSetAlarmSound)
            {
               if (canWriteSettings())
                  setRingtoneWithPermission(3, id);
               else
                  requestWriteSettingsPermission(3, id);
               return true;
            }
            break;

         // Share
         case 4:
            if (canShare)
            {
               // Initialize the intent
               intent = null;

               // Get the share text
               String m = "";
               // Share sends plain text through ACTION_SEND. An empty description is replaced by
               // the listening_to text with the app name, and a missing playlist or track shows an
               // error instead.
               if (playlist != null)
               {
                  track = playlist.getItem(id);
                  if (track != null)
                     m = describeTrack(track);
                  else
                  {
                     Toast.makeText(Audio331031.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                     m = null;
                  }
               } else
               {
                  Toast.makeText(Audio331031.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  m = null;
               }

               // If we have a message...
               if (m != null && m.length() == 0)
                  m = getString(R.string.listening_to, AppInfo.getAppName(Audio331031.this, regionId));
               if (m != null)
               {
                  intent = new Intent(Intent.ACTION_SEND);
                  intent.setType("text/plain");
                  intent.putExtra(android.content.Intent.EXTRA_TEXT, m);
               }

               // Show the share dialog
               if (intent != null)
               {
                  startActivity(intent);
                  return true;
               }
            }
            break;

         // Download and play
         case 11:
            // A download needs a downloadable, non-live track. Without a bound cache service, the
            // request goes as an intent to AudioCacheService, with AUTOPLAY true for group 11 and
            // false for group 12.
            if (playlist != null && (track = playlist.getItem(id)) != null && track.isCacheable() && !track.type.isLiveStream())
            {
               if (cacheService != null)
                  cacheService.download(track.uri, false, true);
               else
               {
                  // Create the download intent
                  intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", track.uri);
                  intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                  startService(intent);
               }

               // Log the download event
               getAnalyticsEventName();
               getActivityTitleForAnalytics();
            }
            return true;

         // Download without playing
         case 12:
            if (playlist != null && (track = playlist.getItem(id)) != null && track.isCacheable() && !track.type.isLiveStream())
            {
               if (cacheService != null)
                  cacheService.download(track.uri, false, false);
               else
               {
                  // Create the download intent
                  intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", track.uri);
                  intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                  startService(intent);
               }
            }
            return true;

         // Cancel the download
         case 13:
            if (playlist != null && cacheService != null && (track = playlist.getItem(id)) != null)
               cacheService.cancelDownload(track.uri);
            return true;

         // Play this track
         case 14:
         // Groups 14 and 15 both start the row's track.
         case 15:
            playTrackAt(id);

            // Log the play event
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            return true;

         // Pause the current track
         case 16:
            // Pause and stop act only when the row is the current track of the list the service
            // holds. Otherwise nothing happens, but the item still counts as handled.
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
            {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            return true;

         // Stop the current track
         case 17:
            if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
            {
               audioService.startPosition = 0;
               audioService.setAutoPlay(false);
               startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            return true;

         // Rewind the track to the start
         case 18:
            if (audioService != null && playlist != null)
            {
               boolean changed = false;
               // Rewinding the playing track seeks the service to 0. Any other row only has its
               // saved cache position reset, which needs the cache service.
               if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id))
               {
                  audioService.startPosition = 0;
                  audioService.setAutoPlay(false);
                  audioService.seekTo(0);
                  if (cacheService != null)
                     cacheService.setProgress(playlist.getUri(id), 0);
                  changed = true;
               } else if (cacheService != null)
               {
                  cacheService.setProgress(playlist.getUri(id), 0);
                  changed = true;
               }

               // Update the list view
               if (changed)
               {
                  RecyclerView.Adapter adapter = playlistView.getAdapter();
                  if (adapter != null) adapter.notifyDataSetChanged();
               }
            }
            return true;

         // Delete from the cache
         case 19:
            if (playlist != null && (track = playlist.getItem(id)) != null)
            {
               if (cacheService != null)
                  cacheService.deleteCachedFile(track.uri);
               else
               {
                  intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                  intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", track.uri);
                  startService(intent);
               }
            }
            return true;

         default:
            return super.onContextItemSelected(item);
      }

      // Reached when groups 1 to 4 are disabled or share produced no text. The item is still
      // reported as handled.
      return true;
   }

   @Override
   public void onCreate(Bundle savedInstanceState)
   {
      // Call the base class implementation
      super.onCreate(savedInstanceState);

      // Set the toolbar title
      setToolbarTitle(R.string.Audio331031_activity_title);

      // Initialize the compact controls
      final ViewStub asStub = (ViewStub) findViewById(R.id.music_controls);
      if (asStub != null)
      {
         asStub.setLayoutResource(R.layout.music_controls);

         // Inflate the view and hide the stub if that fails
         asStub.setInflatedId(-1);
         // The -1 set above is View.NO_ID, so the inflated root keeps the id from its own layout
         // rather than taking the stub's.
         View view = asStub.inflate();
         if (view == null) asStub.setVisibility(View.GONE);
      }

      // Create click listeners for playback buttons
      if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
      if (playButton != null)
         playButton.setOnClickListener(this);
      if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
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

      // Set up the playlist view
      playlistView = (RecyclerView) findViewById(R.id.recycler);
      // The layout must contain R.id.recycler, because playlistView is used here without a null
      // check.
      playlistView.setHasFixedSize(true);
      layoutManager = new LinearLayoutManager(this);
      playlistView.setLayoutManager(layoutManager);

      // Get the current region ID
      if (regionId == -1)
         regionId = AppInfo.getAppId(Audio331031.this);

      // Restore instance state
      boolean gettingTrackInfo = false;
      if (savedInstanceState != null)
      {
         // Get showing track info
         showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

         // Get the last bad HTML string
         lastBadHtml = savedInstanceState.getString("LastBad7Html");

         // Get the info item
         trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
         // A fetch that was running at recreation is noted here. It makes the playlist load below
         // use a max age of 0.
         if (trackInfoItem != null) gettingTrackInfo = true;

         // Get the track info strings
         trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
         trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
         trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
         trackInfoYear = savedInstanceState.getString("TrackInfoYear");
         trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
         trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
         trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

         // Get the status text
         statusText = savedInstanceState.getString("StatusText");
         if (statusText != null) setTrackTitleText(statusText);

         // Get the refresh action state
         startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
         needsRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");

         // Get the playlist expandable flag
         playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
      }

      // Remember whether this is our initial load
      initialLoad = savedInstanceState == null;
      // While the manager is already loading or expanding, no new request is sent. The result
      // arrives through PlaylistManagerReceiver.
      if (!Audio331031_PlaylistManager.isLoadingOrExpanding(this))
      {
         // Determine whether the playlist is expandable
         playlistExpandable = Playlist.isExpandable(this, R.array.Audio331031_track_types, R.array.Audio331031_track_files);

         if (playlistExpandable)
         {
            // Load the playlist
            needsRefreshAction = true;
            // 86400000 ms is 24 hours. 0 is used when track info was showing or being fetched.
            requestPlaylistLoad(showingTrackInfo || gettingTrackInfo ? 0 : 86400000L);
         } else
         {
            // Build the playlist from the resources
            PlaylistExpander expander = new PlaylistExpander(this);
            // A non-expandable list is built directly from the resource arrays with the saved
            // modes, without the manager.
            expander.path = "Audio331031/playlist_810944_633959_331031";
            PlaylistExpander resourceExpander = expander.withResources(this, R.array.Audio331031_track_files, R.array.Audio331031_track_titles, R.array.Audio331031_track_descriptions, R.array.Audio331031_track_types);
            resourceExpander.expandMode = ExpandMode.AUTOMATIC;
            resourceExpander.shuffleMode = loadShuffleMode();
            resourceExpander.repeatMode = loadRepeatMode();
            resourceExpander.className = getClass().getName();
            playlist = resourceExpander.build();

            // Refresh the playlist view
            refreshPlaylistView();
         }
      } else
      {
         // If this is the initial load, set the expandable playlist flag
         if (savedInstanceState == null)
         {
            // On recreation the expandable flag keeps its saved value; only a fresh start computes
            // it here.
            needsRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio331031_track_types, R.array.Audio331031_track_files);
         }

         // Show a refresh spinner while the playlist is expanding
         if (Audio331031_PlaylistManager.isExpanding(this))
            showRefreshSpinner();
      }

      // Allow the user to control the media volume
      setVolumeControlStream(AudioManager.STREAM_MUSIC);

      // Load the page ads
      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdLayout);

      // Get the display rotation
      Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
      if (display != null)
         displayRotation = display.getRotation();

      // Apply theme colors
      applyThemeColors(-1);
   }

   /**
    * These ids match the showDialog calls. 3 is the cancelable progress dialog shown while info is
    * fetched, and 2 is the track info dialog that onPrepareDialog fills in.
    */
   @Override
   protected Dialog onCreateDialog(int id)
   {
      // Create and return the appropriate dialog
      switch (id)
      {
         // Getting track info
         case 3:
            // Create a cancelable progress dialog
            ProgressDialog pd = new ProgressDialog(this);
            pd.setMessage(getString(R.string.getting_track_info));
            pd.setIndeterminate(true);
            pd.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // Cancel the task
                  if (infoTask != null)
                  {
                     // Cancelling the progress dialog cancels the fetch and clears trackInfoItem,
                     // so recreation does not restart it.
                     infoTask.cancel(true);
                     infoTask = null;
                     trackInfoItem = null;

                     // Remove the dialog
                     removeDialog(3);
                  }
               }
            });
            return pd;

         // Track info
         case 2:
            // The inflated view is kept in trackInfoView for onPrepareDialog and
            // onSaveInstanceState.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            // Closing the dialog by its button or by cancelling clears showingTrackInfo, so
            // onSaveInstanceState no longer records it as showing.
            return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
               @Override
               public void onClick(DialogInterface di, int i)
               {
                  // We're not showing track info anymore
                  showingTrackInfo = false;
               }
            }).setOnCancelListener(new DialogInterface.OnCancelListener()
            {
               @Override
               public void onCancel(DialogInterface dialog)
               {
                  // We're not showing track info anymore
                  showingTrackInfo = false;
               }
            }).create();

         default:
            return super.onCreateDialog(id);
      }
   }

   @Override
   public boolean onCreateOptionsMenu(Menu menu)
   {
      // Inflate the menu resource
      MenuInflater menuInflater = getMenuInflater();
      menuInflater.inflate(R.menu.audio_list_options_menu, menu);

      // Show the share action if we can share
      if (hasShareAction)
      {
         MenuItem share = menu.findItem(R.id.share);
         if (share != null)
         {
            share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            if (share != null)
            {
               share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
               share.setIcon(R.drawable.ic_share_black_24dp);
            }
         }
      } else
      {
         menu.removeItem(R.id.share);
      }

      // Handle the refresh action
      if (needsRefreshAction)
      {
         // Get the refresh item
         refreshItem = menu.findItem(R.id.refresh);
         // A spinner requested before the menu existed is started now that refreshItem is known.
         if (startProgressWhenReady)
            showRefreshSpinner();
      } else
      {
         // Remove the action
         refreshItem = null;
         menu.removeItem(R.id.refresh);
      }

      // Call the base class implementation
      return super.onCreateOptionsMenu(menuInflater, menu, false);
   }

   @Override
   public void onDelayedAdLoad()
   {
      // Call the base class
      super.onDelayedAdLoad();

      LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
      AdManager.loadContentAd(this, contentAdLayout);
   }

   @Override
   protected void onDestroy()
   {
      super.onDestroy();

      // A running info fetch is cancelled, and the references to it, its item and the service are
      // dropped.
      if (infoTask != null)
      {
         infoTask.cancel(true);
         infoTask = null;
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
      // Take action based on the menu item
      boolean isHandled = false;
      int itemId = item.getItemId();
      if (itemId == R.id.share)
      {
         String shareText = "";

         // The now-playing text is used when the service is ready, skipping the no-track
         // placeholder, and a stream adds its URL after a space. Otherwise the UI list's current
         // track is described. An empty result falls back to the app name.
         if (audioService != null && audioService.hasTrack())
         {
            String nowPlaying = audioService.getNowPlayingText();
            if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
               shareText = getString(R.string.listening_to, nowPlaying);

            AudioItem nowPlayingItem = audioService.getCurrentItem();
            if (nowPlayingItem != null && nowPlayingItem.isRemote())
            {
               if (shareText.length() > 0)
                  shareText += " ";
               shareText += nowPlayingItem.uri;
            }
         } else if (playlist != null && playlist.getCurrentIndex() != -1)
         {
            // Describe what's going to play
            AudioItem track = playlist.getCurrentItem();
            shareText = describeTrack(track);
         }

         // Default the share text if necessary
         if (shareText.length() == 0)
            shareText = getString(R.string.listening_to, AppInfo.getAppName(Audio331031.this, regionId));

         // Share the current track
         Intent shareIntent = new Intent(Intent.ACTION_SEND);
         shareIntent.setType("text/plain");
         shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareText);
         startActivity(shareIntent);
         isHandled = true;
      } else if (itemId == R.id.stop)
      {
         // If we're playing a playlist, stop it
         if (audioService != null)
         {
            Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
            startService(serviceIntent);
         }
         isHandled = true;
      } else if (itemId == R.id.shuffle_mode_on)
      {
         // Shuffle the tracks
         setShuffleMode(ShuffleMode.SHUFFLE, null);
      } else if (itemId == R.id.shuffle_mode_off)
      {
         // Order the tracks sequentially
         setShuffleMode(ShuffleMode.SEQUENTIAL, null);
      } else if (itemId == R.id.repeat_mode_all)
      {
         // If a playlist is loaded, repeat the playlist
         if (playlist != null)
         {
            // The repeat items need a playlist. Without one they stay unhandled and go to the base
            // class.
            setRepeatMode(RepeatMode.ALL_TRACKS, null);
            isHandled = true;
         }
      } else if (itemId == R.id.repeat_mode_single)
      {
         // If a playlist is loaded, set it to repeat one track
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.ONE_TRACK, null);
            isHandled = true;
         }
      } else if (itemId == R.id.repeat_mode_off)
      {
         // If a playlist is loaded, set it to not repeat
         if (playlist != null)
         {
            setRepeatMode(RepeatMode.OFF, null);
            isHandled = true;
         }
      } else if (itemId == R.id.refresh)
      {
         // Save the current scroll position and list index
         savePlaybackState();

         // Expand the playlist
         expandPlaylist();
         getAnalyticsEventName();
         getActivityTitleForAnalytics();
         isHandled = true;
      } else if (itemId == R.id.goto_current_track)
      {
         // Display a "no current track" message
         Toast.makeText(Audio331031.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
         isHandled = true;
      }

      // If we handled the item, return
      if (isHandled)
         return true;

      // If the base class handled the item, return
      if (super.onOptionsItemSelected(item))
         return true;

      // The item was not handled
      return false;
   }

   /**
    * Saving here stores the list position that refreshPlaylistView restores.
    */
   @Override
   protected void onPause()
   {
      // Call the base class
      super.onPause();

      // Save the playback state
      savePlaybackState();
      configChanging = false;
   }

   @Override
   protected void onPrepareDialog(int id, Dialog dialog)
   {
      // Call the base class implementation
      super.onPrepareDialog(id, dialog);

      // Update the dialog text based on id
      if (id == 2)
      {
         // Ensure we were showing the info
         if (showingTrackInfo && trackInfoView != null)
         {
            // Set the title
            TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
            // An empty title shows track_has_no_title. Every other section, heading and divider
            // included, is hidden when its text is empty.
            if (tv != null)
               tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));

            // Get artist header and line views
            View artistHeader = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
            if (trackInfoArtist != null && trackInfoArtist.length() > 0)
            {
               if (artistHeader != null)
                  artistHeader.setVisibility(View.VISIBLE);
               if (artistLine != null)
                  artistLine.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoArtist);
                  tv.setVisibility(View.VISIBLE);
               }
            } else
            {
               if (artistHeader != null)
                  artistHeader.setVisibility(View.GONE);
               if (artistLine != null)
                  artistLine.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }

            // Get album header and line views
            View albumHeader = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            tv = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
            {
               if (albumHeader != null)
                  albumHeader.setVisibility(View.VISIBLE);
               if (albumLine != null)
                  albumLine.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoAlbum);
                  tv.setVisibility(View.VISIBLE);
               }
            } else
            {
               if (albumHeader != null)
                  albumHeader.setVisibility(View.GONE);
               if (albumLine != null)
                  albumLine.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }

            // Get year header and line views
            View yearHeader = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            tv = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0)
            {
               if (yearHeader != null)
                  yearHeader.setVisibility(View.VISIBLE);
               if (yearLine != null)
                  yearLine.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoYear);
                  tv.setVisibility(View.VISIBLE);
               }
            } else
            {
               if (yearHeader != null)
                  yearHeader.setVisibility(View.GONE);
               if (yearLine != null)
                  yearLine.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }

            // Get shoutcast header and line views
            View shoutcastHeader = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
            {
               if (shoutcastHeader != null)
                  shoutcastHeader.setVisibility(View.VISIBLE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoShoutcast);
                  tv.setVisibility(View.VISIBLE);
               }
            } else
            {
               if (shoutcastHeader != null)
                  shoutcastHeader.setVisibility(View.GONE);
               if (shoutcastLine != null)
                  shoutcastLine.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }

            // Get description header and line views
            View descriptionHeader = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            tv = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0)
            {
               if (descriptionHeader != null)
                  descriptionHeader.setVisibility(View.VISIBLE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.VISIBLE);
               if (tv != null)
               {
                  tv.setText(trackInfoDescription);
                  tv.setVisibility(View.VISIBLE);

                  final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                  if (scrollView != null)
                  {
                     // After the scroll view has been laid out, restore its scroll position
                     scrollView.post(new Runnable()
                     {
                        public void run()
                        {
                           // The scroll is posted so that it runs after layout; before layout the
                           // content has no height yet.
                           scrollView.scrollTo(0, trackInfoScrollY);
                        }
                     });
                  }
               }
            } else
            {
               if (descriptionHeader != null)
                  descriptionHeader.setVisibility(View.GONE);
               if (descriptionLine != null)
                  descriptionLine.setVisibility(View.GONE);
               if (tv != null)
                  tv.setVisibility(View.GONE);
            }
         }
      } else if (id == 3)
      {
         // If we have a track, get the information about it now
         final AudioItem item = trackInfoItem;
         // trackInfoItem is set again below because getTrackInfo clears it. It stays set while the
         // fetch runs, so onSaveInstanceState can store it.
         if (item != null)
         {
            // Get the track information in a worker thread
            if (item.type.isLiveStream())
            {
               // Don't retry a page that already failed
               if (isNewBadHtml(item.uri))
               {
                  trackInfoItem = item;

                  // Create a task to get the stream metadata
                  Downloader downloader = new Downloader(new Audio331031$16(this, item));
                  // infoTask keeps the running task, so the progress dialog's cancel and onDestroy
                  // can cancel it.
                  infoTask = downloader;

                  // Download the stream page
                  downloader.execute(new String[]{item.uri});
               } else
               {
                  // This page has already failed -- show the default metadata
                  getTrackInfo(item, TrackMetadata.empty());
               }
            } else
            {
               trackInfoItem = item;

               // Create a listener for the tag loading task
               Audio331031$17 listener = new Audio331031$17(this, item);

               // If the track is in the assets folder...
               if (item.isAsset())
               {
                  AssetInfoTask assetTask = new AssetInfoTask(listener);
                  infoTask = assetTask;
                  try
                  {
                     // Add the folder if set
                     String path = item.uri;
                     // playlist must be set here, since the item came from it.
                     String destPath = (playlist != null) ? playlist.folder : null;
                     if (destPath != null && !"".equals(destPath)) path = destPath + "/" + path;
                     // Example: folder "f" and URL "a.mp3" open the asset "f/a.mp3". A null or
                     // empty folder opens the URL itself as the asset path. openFd throws
                     // IOException for a missing asset, which is handled below.
                     assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                  } catch (IOException e)
                  {
                     // Clear the info task and item
                     e.printStackTrace();
                     // The item's own info is posted rather than shown directly, the same way
                     // getTrackInfo posts its result.
                     infoTask = null;
                     trackInfoItem = null;

                     // Show the item's own title and description
                     if (handler != null) handler.post(new Audio331031$18(this, item));
                  }
               } else
               {
                  // Read the tags of the remote file
                  RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                  infoTask = remoteTask;
                  remoteTask.execute(new String[]{item.uri});
               }
            }
         } else
         {
            // Show an error message
            // Without an item the progress dialog is removed and an error toast is shown.
            if (handler != null) handler.post(new Audio331031$19(this));
         }
      }
   }

   @Override
   public boolean onPrepareOptionsMenu(Menu menu)
   {
      // Check the current shuffle and repeat modes
      MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
      if (shuffleMode != null)
      {
         SubMenu sub = shuffleMode.getSubMenu();
         if (sub != null)
         {
            ShuffleMode mode = loadShuffleMode();
            // The checked submenu items follow the saved modes, not the UI playlist fields.
            MenuItem modeToCheck = sub.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
            if (modeToCheck != null)
               modeToCheck.setChecked(true);
         }
      }
      MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
      if (repeatMode != null)
      {
         SubMenu sub = repeatMode.getSubMenu();
         if (sub != null)
         {
            RepeatMode mode = loadRepeatMode();
            // Any repeat mode other than ALL_TRACKS and ONE_TRACK checks the off item.
            MenuItem modeToCheck = sub.findItem(mode == RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : mode == RepeatMode.ONE_TRACK ? R.id.repeat_mode_single : R.id.repeat_mode_off);
            if (modeToCheck != null)
               modeToCheck.setChecked(true);
         }
      }

      return super.onPrepareOptionsMenu(menu);
   }

   @Override
   public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
   {
      switch (requestCode)
      {
         // Codes 1 to 3 are the requestType values from setRingtoneWithPermission. A denied or
         // empty result starts nothing.
         case 1:
            // Set the ringtone
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
            break;

         case 2:
            // Set the notification sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
            break;

         case 3:
            // Set the alarm sound
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
               startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM);
            break;

         default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
      }

      // Clear pending settings
      pendingRequestCode = -1;
      // The pending request is cleared after every result, including codes passed to the base
      // class.
      pendingItemIndex = -1;
   }

   @Override
   protected void onRestart()
   {
      super.onRestart();

      // Get the playlist
      if (playlistExpandable)
      {
         // Determine whether we should re-expand the playlist
         AdManager.refresh();
         // Only an expandable list is refreshed. An EXPANDED status expands again, SAVED reloads
         // with the 24-hour max age, and any other status does nothing.
         PlaylistStatus status = Audio331031_PlaylistManager.readStatus(this);
         if (status == PlaylistStatus.EXPANDED)
         {
            // Expand the playlist again
            expandPlaylist();
         } else if (status == PlaylistStatus.SAVED)
         {
            // Request a load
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
      configChanging = true;
      return super.onRetainCustomNonConfigurationInstance();
   }

   @Override
   public void onSaveInstanceState(Bundle savedInstanceState)
   {
      super.onSaveInstanceState(savedInstanceState);

      // Save track info
      AudioItem trackInfoItem = this.trackInfoItem;
      // trackInfoItem is non-null only while a fetch runs, so its presence tells onCreate that the
      // info was still loading.
      if (trackInfoItem != null)
         savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
      // These keys must match the ones read in onCreate, LastBad7Html included.
      savedInstanceState.putString("LastBad7Html", lastBadHtml);
      savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      if (showingTrackInfo && trackInfoView != null)
      {
         View scrollView = trackInfoView.findViewById(R.id.scrollview);
         if (scrollView != null)
         {
            // The scroll position is read live from the dialog only while it is showing. Otherwise
            // no scroll key is written, and onCreate falls back to 0.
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

      // Save the action state
      savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
      savedInstanceState.putBoolean("NeedRefreshAction", needsRefreshAction);

      // Save the playlist expandable flag
      savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

      // Save the status text
      savedInstanceState.putString("StatusText", statusText);
   }

   /**
    * Binding is skipped while a bind is already pending or established. Each receiver is
    * registered only when its field is null, and onStop nulls them again.
    */
   @Override
   protected void onStart()
   {
      super.onStart();

      // Get the player type
      playerType = PodcastPreferences.getPlayerType(this);

      // Bind to the audio service if it isn't bound already
      if (!serviceBound && !bindRequested)
      {
         // Bind to the service
         bindRequested = true;
         Intent serviceIntent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
         serviceIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
         bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
      }

      // Register the audio receiver
      if (audioServiceReceiver == null)
      {
         // Initialize the filter and add broadcasts we care to react to
         IntentFilter playerIntentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
         playerIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
         playerIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
         playerIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
         playerIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
         playerIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         // Register the audio service receiver
         audioServiceReceiver = new AudioServiceReceiver();
         if (audioServiceReceiver != null)
            registerReceiver(audioServiceReceiver, playerIntentFilter);
      }

      // Register the set sound receiver
      if (ringtoneReceiver == null)
      {
         // Initialize the filter and add broadcasts we care to react to
         IntentFilter ringtoneIntentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
         ringtoneIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
         ringtoneIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         // Register the set ringtone receiver
         ringtoneReceiver = new SetRingtoneReceiver();
         if (ringtoneReceiver != null)
            registerReceiver(ringtoneReceiver, ringtoneIntentFilter);
      }

      // Register the playlist loaded receiver
      if (playlistReceiver == null)
      {
         // Initialize the filter and add broadcasts we care to react to
         IntentFilter playlistIntentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.PLAYLIST_LOADED");
         playlistIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
         playlistIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.PLAYLIST_SAVED");
         playlistIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
         playlistIntentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.broadcast.ERROR");
         playlistIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

         // Register the playlist manager receiver
         playlistReceiver = new PlaylistManagerReceiver();
         if (playlistReceiver != null)
            registerReceiver(playlistReceiver, playlistIntentFilter);
      }

      // Refresh the playback controls
      refreshPlaybackControls();
   }

   /**
    * Teardown mirrors onStart: save the list, cancel the cache sync, unbind, unregister the three
    * receivers, and drop cached views.
    */
   @Override
   protected void onStop()
   {
      // Call the base class implementation
      super.onStop();

      // Save the playlist if it's expandable and not being saved or expanded
      if (playlistExpandable && !Audio331031_PlaylistManager.isSavingOrExpanding(this))
         savePlaylist();

      // Stop the cache sync task
      if (cacheSyncTask != null)
      {
         cacheSyncTask.cancel(true);
         cacheSyncTask = null;
      }

      // Unbind from the audio service
      if (serviceBound)
      {
         unbindService(serviceConnection);
         serviceBound = false;
         // bindRequested is reset so the next onStart binds again.
         bindRequested = false;
      }

      // Unregister the receiver
      if (audioServiceReceiver != null)
      {
         unregisterReceiver(audioServiceReceiver);
         audioServiceReceiver = null;
      }

      // Unregister the set sound receiver
      if (ringtoneReceiver != null)
      {
         unregisterReceiver(ringtoneReceiver);
         ringtoneReceiver = null;
      }

      // Unregister the playlist loaded receiver
      if (playlistReceiver != null)
      {
         unregisterReceiver(playlistReceiver);
         playlistReceiver = null;
      }

      // Clear the UI
      trackTitleView = null;
      // These views are looked up again on next use, and refreshPlaybackControls and the receivers
      // rely on that.
      seekBar = null;

      // Stop the refresh progress
      hideRefreshSpinner();
   }

   @Override
   protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
   {
      // -1 means no swatch. titleTextColor goes to applyThemeColors, where -1 falls back to the
      // theme accent.
      if (swatchColor != -1)
      {

         toolbarColor = swatchColor;

         // Set the color of the backgrounds of the playback controls
         LinearLayout compactControls = (LinearLayout) findViewById(R.id.music_controls);
         if (compactControls != null)
            compactControls.setBackgroundColor(toolbarColor);
      }

      // Apply the theme colors
      applyThemeColors(titleTextColor);
   }

   @Override
   protected void onUserLeaveHint()
   {
   }

   @Override
   protected void setContentView()
   {
      setContentView(R.layout.audio_main);
   }

   /**
    * Before the menu exists there is no refreshItem. The request is then recorded in
    * startProgressWhenReady and carried out by onCreateOptionsMenu.
    */
   private void showRefreshSpinner()
   {
      // Use the loading progress view if we have the refresh
      // item
      if (refreshItem != null)
      {
         MenuItemCompat.expandActionView(refreshItem);
         startProgressWhenReady = false;
      } else
      {
         // Show the progress bar when we get the refresh item
         startProgressWhenReady = true;
      }
   }

   /**
    * Also cancels a request still waiting for the menu.
    */
   private void hideRefreshSpinner()
   {
      // Stop the loading progress view if we have the refresh
      // item
      if (refreshItem != null)
         MenuItemCompat.collapseActionView(refreshItem);

      // Cancel the show-progress-when-ready flag
      startProgressWhenReady = false;
   }

   /**
    * Writes to the activity's own preferences, separate from getPlayerPreferences.
    * refreshPlaylistView reads listIndex back.
    */
   private void savePlaybackState()
   {
      // Save the current scroll position and list index
      if (layoutManager != null)
      {
         // Get the current list index
         int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
         // -1 means no row is fully visible, so the top is stored instead.
         if (listIndex == -1) listIndex = 0;

         SharedPreferences settings = getPreferences(MODE_PRIVATE);
         if (settings != null)
         {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
               // Save the list index
               editor.putInt("listIndex", listIndex);

               // Save the playback state and track index
               if (playlist != null)
               {
                  // playerState and currentTrack are stored only when a playlist exists; listIndex
                  // is stored regardless.
                  editor.putString("playerState", playlist.playbackState.name());
                  editor.putInt("currentTrack", playlist.getCurrentIndex());
               }

               editor.commit();
            }
         }
      }
   }

   /**
    * True when the service holds a list matching the UI list, whether it is playing, paused or
    * stopped.
    */
   private boolean isPlayingPlaylist()
   {
      return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
   }

   /**
    * The list is set as the manager's current playlist before the save action starts.
    */
   private void savePlaylist()
   {
      // Start saving the playlist
      Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331031.PlaylistManager.action.SAVE", null, this, Audio331031_PlaylistManager.class);
      intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331031_playlist.json");

      // Save the playlist
      Audio331031_PlaylistManager.setCurrentPlaylist(playlist);
      startService(intent);
   }

   private void refreshPlaylistView()
   {
      // If the playlist view hasn't been created, do nothing
      if (playlistView == null) return;

      // Create the playlist adapter or update the existing one
      if (playlistView.getAdapter() == null)
         playlistView.setAdapter(new PlaylistAdapter(Audio331031.this, this, this, playlist, R.layout.audio_list_row_audio331031));
      else
      {
         // Update the existing adapter
         PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
         if (adapter != null)
            adapter.setPlaylist(playlist);
      }

      // Restore the list index
      SharedPreferences settings = getPreferences(MODE_PRIVATE);
      if (settings != null)
      {
         // Get the saved list index and scroll to it
         int listIndex = settings.getInt("listIndex", 0);
         if (layoutManager != null)
            layoutManager.scrollToPosition(listIndex);
      }

      // If this is our initial load, play the first track
      if (initialLoad && playlist != null && audioService != null)
      {
         // On the first load, track 0 starts only when the service is stopped, or paused on
         // another list. A service already paused on this list is left as it is.
         boolean sameList = playlist.isSameAs(audioService.getPlaylist());

         // Play the first track if the service is stopped, or paused on another list
         if (audioService.isStopped() || (audioService.isPaused() && !sameList))
            playTrackAt(0);

         // We're no longer loading the initial list
         initialLoad = false;
      }
   }

   private boolean canWriteSettings()
   {
      // From API 23, WRITE_SETTINGS has to be granted in system settings. Earlier versions grant
      // it with the app, so this returns true.
      if (Build.VERSION.SDK_INT >= 23)
         return Settings.System.canWrite(this);
      return true;
   }

   private boolean hasTelephony()
   {
      // Make sure the device has a phone type
      TelephonyManager tm = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
      // A missing TelephonyManager counts as a phone. Only PHONE_TYPE_NONE counts as no telephony.
      return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
   }
}
