/*
 * Shows one playlist of audio tracks with a controls bar for play, pause, seek, skip, shuffle and
 * repeat, and lets the user play a row, share it or set it as a system sound. Playback runs in
 * AudioService, which this screen binds in onStart and drives with intents. The playlist is either
 * built at once from resource arrays or loaded, expanded and saved by Audio331047_PlaylistManager,
 * whose results come back as broadcasts to PlaylistManagerReceiver. The activity and the service
 * can each hold a Playlist, and syncPlaylist, the receiver and onServiceConnected decide which
 * instance both use and which track is current. Shuffle and repeat modes are stored in shared
 * preferences, and getShuffleMode and getRepeatMode read them there first.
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

import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.CacheItem.CacheState;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.ExpandMode;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.RepeatMode;
import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for every button in the controls bar, and as the row-click and
 * context-menu listener for PlaylistAdapter, so onClick, onItemClick and onCreateItemContextMenu
 * all receive their events from views that this activity wires up in onCreate and refreshList.
 */
public class Audio331047 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {

    private static boolean enabled = true;

    /**
     * One static NavigationHelper is shared by all instances and is only used by
     * isParentReachable, which asks it about the "material" parent.
     */
    private static NavigationHelper parentChecker = new NavigationHelper();
    /**
     * Holds the visibility the blinker will apply on its next tick; the tick flips it, so
     * successive ticks alternate between shown and hidden.
     */
    private boolean blinkOn;
    private PlaylistLoadTask playlistLoadTask;


    // ----------------------------------------
    // Application
    // ----------------------------------------

    int appId = -1;

    /**
     * Request codes 1 to 3 are handed to requestPermissions and come back in
     * onRequestPermissionsResult, where each one selects the RingtoneManager type that setSound
     * receives.
     */
    private static final int PERMISSION_REQUEST_RINGTONE = 1;
    private static final int PERMISSION_REQUEST_NOTIFICATION = 2;
    private static final int PERMISSION_REQUEST_ALARM = 3;
    /**
     * Kept apart from the three permission codes because it returns through onActivityResult from
     * the system write-settings screen, not through onRequestPermissionsResult.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Carry a sound request across the permission dialog or the settings screen. -1 in either
     * field means nothing is pending, and onActivityResult resumes the request only when both hold
     * real values.
     */
    private int pendingRequestCode = -1;
    private int pendingItemId = -1;

    /**
     * The activity's own list. onServiceConnected can replace it with the service's instance, and
     * from then on both sides share one object, including its current index.
     */
    private Playlist playlist;
    /**
     * Replaced in onStart with the value from PodcastPreferences.
     */
    private PlayerType playerType = PlayerType.STREAM;

    /**
     * Created lazily by showToast and then reused: each later message only resets its text and
     * shows it again.
     */
    private Toast toast = null;
    /**
     * Both colours start at the same fixed value and are replaced by applyColors. textColor tints
     * the active controls and texts, and iconColor tints the shuffle and repeat indicators when
     * their mode is off.
     */
    private int textColor = -536870913;
    private int iconColor = -536870913;
    /**
     * The toolbar background colour, which onToolbarSwatchReady also paints onto the controls bar.
     */
    private int controlsColor;


    // ----------------------------------------
    // Parent activity
    // ----------------------------------------

    @Override protected boolean isDetailActivity() { return (false); }


    // ----------------------------------------
    // Member data
    // ----------------------------------------

    private TextView trackTitleView;
    /**
     * The view caches below are filled lazily with findViewById. onStop clears trackTitleView and
     * seekBar so that they are looked up again when the screen returns.
     */
    private TextView timeCurrentView;
    private TextView timeTotalView;
    private SeekBar seekBar;
    /**
     * The last text put in the title slot, kept even when the view is missing. It is saved in the
     * bundle and compared with the no_track string to decide whether to blank the title.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Both are set in onCreate. layoutManager is also used to save and restore the first fully
     * visible row under "listIndex".
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * Set when the binding connects and cleared in onDestroy. serviceBinding marks a bind that has
     * started but not yet connected, so onStart does not bind a second time while one is pending.
     */
    private AudioService audioService;
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Each receiver is created and registered in onStart, and unregistered and nulled in onStop;
     * null here means the receiver is not registered.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    private boolean retained;
    /**
     * Set when a refresh starts before the options menu exists, so that onCreateOptionsMenu can
     * expand the refresh action once the item is there.
     */
    private boolean startProgressWhenReady;
    /**
     * Chooses between loading the list through the manager and building it straight from
     * resources. It also decides whether onStop saves the list and whether onRestart reloads it.
     */
    private boolean playlistIsExpandable;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item or removes it from the menu.
     */
    private boolean needRefreshAction;
    private MenuItem refreshItem;

    /**
     * Gate the context-menu entries and their handlers. With the values set here, the ringtone,
     * notification and alarm entries are offered and the share entry (group 4) is not.
     */
    private boolean ringtoneAllowed = true;
    private boolean notificationAllowed = true;
    private boolean alarmAllowed = true;
    private boolean shareAllowed = false;
    /**
     * With this false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean showShareAction = false;

    /**
     * Inflated in onCreateDialog. onPrepareDialog fills it in, and onSaveInstanceState reads its
     * scroll view's position from it.
     */
    private View trackInfoView;
    /**
     * The fields below describe the info dialog's content. They are saved in onSaveInstanceState
     * and read back in onCreate, so that the dialog can be rebuilt after recreation.
     */
    boolean showingTrackInfo;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The row whose info is being fetched. Non-null means a lookup is running or is about to
     * start, and it is saved under "GettingTrackInfo".
     */
    AudioItem trackInfoItem;
    /**
     * The running metadata lookup. It is cancelled in onDestroy and when the progress dialog is
     * cancelled.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Ids passed to showDialog and dispatched on in onCreateDialog and onPrepareDialog.
     */
    final static int DIALOG_TRACK_INFO = 2;
    final static int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * isNewError compares a stream URI against this value, so a live stream whose URI equals it is
     * not queried again. It is carried through the bundle under its own key.
     */
    volatile String lastErrorHtml;

    /**
     * Set only when cacheConnection connects, and cacheBound mirrors the binding. When
     * cacheService is null, the download and delete handlers send intents to AudioCacheService
     * instead of calling it directly.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private CacheUpdateTask cacheUpdateTask;

    /**
     * The file name sent with every LOAD and SAVE request and with each expansion, so all of them
     * use the same stored copy.
     */
    private static final String PLAYLIST_FILE = "Audio331047_playlist.json";
    private boolean needsSync; // start the first track once the playlist and the service are both ready

    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread. Track-info results from the background tasks reach the dialogs through it.
     */
    private final Handler handler = new Handler();
    /**
     * Records the display rotation at create time.
     */
    private int lastRotation = -1;

    // Blinks the current time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                // Applies the stored visibility, then flips it. Callers that stop the blinker set
                // the view VISIBLE themselves, because a stop on an odd tick would otherwise leave
                // the time hidden.
                timeCurrentView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });


    // ----------------------------------------
    // Local methods
    // ----------------------------------------

    private String listeningText(AudioItem item) {

        // Builds the text inside the listening_to string. Title "Song" with album "Best" and year
        // "1999" but no artist gives "Song (Best, 1999)". A remote item also gets " " and its URI
        // appended. With no title, the URI is used alone, and a null item gives an empty string.
        String s = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parenthesis is added only if at least one of the three parts is present. The
                // parts then follow in the order album, artist, year, separated by ", ".
                if (hasAlbum || hasArtist || hasYear) {
                    title += " (";
                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) {
                            title += ", " + artist;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                s = title;
                // The URI is appended only for remote items, and only on the branch where a title
                // exists. A remote item without a title already shows its URI through the else
                // branch.
                if (item.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += item.uri;
                }
            } else {
                String url = item.uri;
                if (url != null && url.length() > 0) {
                    s = item.uri;
                }
            }
        }

        return (getString(R.string.listening_to, s));
    }

    /**
     * First step of the sound-setting chain after write-settings access is confirmed. It records
     * the request, and if storage access is already granted it calls setSound right away.
     * Otherwise the system prompt is shown, optionally after a rationale dialog, and the answer
     * arrives in onRequestPermissionsResult, which uses pendingItemId.
     */
    private void requestStoragePermission(int requestCode, int itemId) {

        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // showConfirmDialog attaches this one listener to both buttons, so the switch on
                // the button id decides between asking again and dropping the pending request.
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int i) {

                        switch(i) {

                            case DialogInterface.BUTTON_POSITIVE:

                                ActivityCompat.requestPermissions(Audio331047.this,
                                        new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                // Declining or cancelling clears both pending fields, so a later
                                // onActivityResult cannot resume this request.
                                pendingRequestCode = -1;
                                pendingItemId = -1;
                                break;

                        }

                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                    }
                });

            } else {
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }

        } else {
            // Permission has already been granted
            switch (requestCode) {
                case PERMISSION_REQUEST_RINGTONE:
                    setSound(itemId, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSION_REQUEST_NOTIFICATION:
                    setSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSION_REQUEST_ALARM:
                    setSound(itemId, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // Cleared here because on this path no permission callback will arrive to clear them.
            pendingRequestCode = -1;
            pendingItemId = -1;
        }

    }

    /**
     * Asks the manager service to load PLAYLIST_FILE, giving the file name and maxAge as extras.
     * The outcome arrives as PLAYLIST_LOADED, which installs the list, or PLAYLIST_NOT_LOADED,
     * which falls back to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {

        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.action.LOAD", null,
                this, Audio331047_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);

    }

    /**
     * Called with a lookup's result. It forgets the finished lookup at once, so
     * onSaveInstanceState stops saving it, and posts the dialog work to the handler so that views
     * are touched only on the UI thread.
     */
    private void showTrackInfo(final AudioItem item, final TrackMetadata metadata) {

        // Shows the track info dialog on the UI thread once the results are in

        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {

                    // The progress dialog is removed rather than only dismissed, so the next
                    // showDialog for it runs onCreateDialog again with a fresh cancel listener.
                    removeDialog(Audio331047.DIALOG_GETTING_TRACK_INFO);

                    String shoutcast = "";
                    // Any metadata other than the TrackMetadata.empty() object fills in the stream
                    // figures. empty() falls through to the title alone, and the stream section is
                    // left empty.
                    if (metadata != null && metadata != TrackMetadata.empty()) {
                        String eol = System.getProperty("line.separator");
                        // When the stream reports a song, it is put under the item title with a
                        // blank line between them: item "Radio" and song "Tune" give "Radio", an
                        // empty line, then "Tune". An empty song title leaves the item title
                        // alone.
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? (item.title + eol + eol + metadata.getSongTitle()) : item.title;
                        // Five lines, one for each figure: online or offline status from
                        // metadata.status (0 means offline), current and unique listeners, peak
                        // listeners, maximum listeners and bitrate.
                        shoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                eol +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) +
                                eol +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) +
                                eol +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) +
                                eol +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Blanked so that onPrepareDialog hides the artist, album and year sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    Audio331047.this.showingTrackInfo = true;
                    // The first call creates the dialog in onCreateDialog. Every call then runs
                    // onPrepareDialog, which copies the trackInfo fields just set into the views.
                    Audio331047.this.showDialog(Audio331047.DIALOG_TRACK_INFO);

                    Audio331047.this.isNewError(item.uri);

                }
            });
        }

    }

    /**
     * The steps the track-info helpers (Audio331047$16 to $19) take on this screen:
     * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets the
     * finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    static void handleTrackMetadata(Audio331047 activity, AudioItem item, TrackMetadata metadata) {
        activity.showTrackInfo(item, metadata);
    }

    static void resetTrackInfo(Audio331047 activity) {
        // Clearing both also stops onSaveInstanceState from writing "GettingTrackInfo", so a
        // recreation will not restart the lookup.
        activity.trackInfoTask = null;
        activity.trackInfoItem = null;
    }

    static void scrollTrackInfoToTop(Audio331047 activity) {
        // onPrepareDialog posts a scroll to this value, so 0 opens the text at its top.
        activity.trackInfoScrollY = 0;
    }

    /**
     * Stores the mode under "PLAYLIST_MODE". getShuffleMode reads that key before the playlist or
     * the service, so the stored value is what later reads return.
     */
    private void setShuffleMode(ShuffleMode mode, final String toastMessage) {

        // The activity's list is shuffled first. The service's list is shuffled only when
        // hasSameOrder does not report it sharing tracks with the list just shuffled, so a shared
        // order is not shuffled twice.
        Playlist playlist = null;

        // Current activity's playlist
        if (this.playlist != null) {
            playlist = this.playlist;
            playlist.shuffleMode = mode;
            // Only SHUFFLE reorders the list. Switching to SEQUENTIAL just records the mode on the
            // list.
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist svcPlaylist = null;

        // Service's playlist
        if (audioService != null) {
            svcPlaylist = audioService.getPlaylist();
        }

        if (svcPlaylist != null) {
            svcPlaylist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                boolean sharesTracks = playlist != null && svcPlaylist.hasSameOrder(playlist);
                if (!sharesTracks) {
                    svcPlaylist.shuffle();
                }
            }
        }

        updateShuffleIcon(mode);


        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                // commit writes synchronously, so the menu and the icons read the new mode right
                // after this call.
                editor.commit();
            }
        }

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * SHUFFLE keeps the current drawable and tints it with textColor. SEQUENTIAL and any other
     * value reset the shuffle drawable and tint it with iconColor.
     */
    private void updateShuffleIcon(ShuffleMode mode) {

        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * OFF shows the plain repeat drawable in iconColor. ONE_TRACK switches to the repeat-one
     * drawable in textColor, and ALL_TRACKS shows the plain drawable in textColor.
     */
    private void updateRepeatIcon(RepeatMode mode) {

        ImageView image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            switch (mode) {
                case OFF:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    image.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }

    }

    /**
     * Pushes the mode to the service first, then to the activity's list, the icon and the
     * "REPEAT_MODE" preference, which getRepeatMode reads before either list. The toast is shown
     * only for a non-empty message, so menu calls that pass null stay silent.
     */
    private void setRepeatMode(RepeatMode mode, final String toastMessage) {

        // Service's playlist
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        // Current activity's playlist
        if (this.playlist != null) {
            this.playlist.repeatMode = mode;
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

        if (toastMessage != null && toastMessage.length() > 0) {
            showToast(toastMessage);
        }

    }

    /**
     * One OnClickListener is attached to both buttons, so listeners switch on the button id. The
     * cancel listener covers the back key and touches outside the dialog, which neither button
     * sees.
     */
    private void showConfirmDialog(String title, DialogInterface.OnClickListener onClick, DialogInterface.OnCancelListener onCancel) {
        new AlertDialog.Builder(this).setMessage(title).setPositiveButton(android.R.string.ok, onClick)
                .setNegativeButton(android.R.string.cancel, onClick).setOnCancelListener(onCancel).create().show();
    }

    /**
     * The pause button is shown and play hidden only when the service is playing and its list is
     * this activity's list. If the service plays another screen's list, this screen keeps showing
     * play.
     */
    private void updateControls(boolean isPlaying) {

        boolean isCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isCurrentPlaylist) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isCurrentPlaylist) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Returns false for a null value or one equal to lastErrorHtml. onPrepareDialog uses this to
     * open a live stream's info with empty metadata instead of querying it.
     */
    private boolean isNewError(String html) {

        boolean isNew = html != null && !html.equals(lastErrorHtml);

        return (isNew);
    }

    /**
     * Used when Settings.System.canWrite is false. It confirms with the user, then opens the
     * system write-settings screen for this package. The result returns to onActivityResult under
     * REQUEST_WRITE_SETTINGS, which resumes with requestStoragePermission when the pending fields
     * are set.
     */
    private void requestWriteSettings(int requestCode, int itemId) {

        pendingRequestCode = requestCode;
        pendingItemId = itemId;

        showConfirmDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialogInterface, int i) {
                switch(i) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:" + "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemId = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        });

    }

    // Hands the new playlist to the service, keeping the service's current track where possible
    private void syncPlaylist(Playlist playlist) {

        // Nothing happens without both a service and a new list. If the service has no list at
        // all, the index matching is skipped and the new list is handed over directly.
        if (audioService != null && playlist != null) {

            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null) {
                Playlist.prepare();
                // When the service's list is the same as this.playlist, the index step is skipped
                // and only playbackState and the hand-over below run.
                boolean listOK = svcPlaylist.isEqualTo(this.playlist);
                if (!listOK) {
                    // Old list differs from both service list and new list?
                    if (!svcPlaylist.isSameAs(playlist))
                        return;

                    // Synchronise new list with new current index from old list
                    int newIndex = -1;

                    // The service's index is trusted only if the item at that index is the one the
                    // service is actually playing. Otherwise the playing item is looked up in the
                    // new list instead.
                    int oldIndex = svcPlaylist.getCurrentIndex();
                    if (oldIndex != -1) {
                        AudioItem item = svcPlaylist.getItem(oldIndex);
                        if (!AudioItem.areSame(item, audioService.getCurrentItem()))
                            oldIndex = -1;
                    }

                    // Example: the service sits at index 3 and plays the item at index 3, so the
                    // new list's current index becomes 3. Otherwise the playing item is found by
                    // identity, or failing that by URI. An index the new list cannot hold leaves
                    // its current index as it was.
                    if (oldIndex != -1) {
                        newIndex = oldIndex;
                    } else {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            newIndex = playlist.indexOf(playingItem);
                            if (newIndex == -1) {
                                newIndex = playlist.indexOfUri(playingItem.uri);
                            }
                        }
                    }

                    if (playlist.isValidIndex(newIndex)) {
                        playlist.setCurrentIndex(newIndex);
                    }

                }
                // Copies the service's playback state onto the list being handed over, so the list
                // reflects what the service is doing.
                playlist.playbackState = audioService.getState();
            }
            // Resetting startPosition after the hand-over means the next play request starts at
            // the beginning of the track.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;

        }

    }

    /**
     * Null or empty messages are ignored.
     */
    private void showToast(String toastMessage) {
        if (toastMessage != null && toastMessage.length() > 0) {
            if (this.toast == null) {
                this.toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (this.toast != null) {
                this.toast.setText(toastMessage);
                this.toast.show();
            }
        }
    }

    /**
     * -1 means no colour was given. The toolbar theme's primary colour is then used, and if no
     * toolbar theme resolves, textColor keeps its previous value. iconColor starts equal to
     * textColor and is replaced by getInactiveColor for the toolbar theme.
     */
    private void applyColors(int primaryColor) {

        if (primaryColor == -1) {
            int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, themeId));
                this.textColor = primaryColor;
            }
        } else  {
            this.textColor = primaryColor;
        }

        // iconColor starts as textColor, and where a toolbar theme resolves it is replaced by that
        // theme's inactive variant of textColor.
        this.iconColor = this.textColor;

        int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            this.iconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, themeId), this.textColor);
        }

        // The play, pause, prev and next buttons, the title and both time labels take textColor.
        // The shuffle and repeat indicators take iconColor, which updateShuffleIcon and
        // updateRepeatIcon change again depending on the mode.
        ImageView image = (ImageView) findViewById(R.id.play);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.pause);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null) {
            text.setTextColor(textColor);
        }

        text = (TextView) findViewById(R.id.time_current);
        if (text != null) {
            text.setTextColor(textColor);
        }

        image = (ImageView) findViewById(R.id.prev);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.next);
        if (image != null) {
            image.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_shuffle);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        image = (ImageView) findViewById(R.id.indicator_repeat);
        if (image != null) {
            image.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
        }

        text = (TextView) findViewById(R.id.time_total);
        if (text != null) {
            text.setTextColor(textColor);
        }

    }

    /**
     * Checks in order: external storage is mounted, a playlist exists, itemId is a valid index,
     * the item is not a live stream, and for ringtones the device has a phone. Each failed check
     * shows its own long toast. When all pass, SetRingtoneService gets the item, the playlist
     * folder and the type, and reports back through SetRingtoneReceiver.
     */
    private void setSound(int itemId, int ringtoneType) {

        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            // ringtoneTypeName throws for any type other than the three RingtoneManager types. The
            // callers in this class only pass those three.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }

        if (this.playlist != null) {

            AudioItem item = this.playlist.isValidIndex(itemId) ? this.playlist.getItem(itemId) : null;

            if (item != null) {

                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                            ringtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                }
                else {

                    // Only the ringtone type is refused on devices whose phone type is NONE.
                    // Notification and alarm sounds go ahead on such devices.
                    if (!this.hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                    } else {

                        Intent i = new Intent(this, SetRingtoneService.class);
                        i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", item);
                        i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", this.playlist.folder);
                        i.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(i);
                    }
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Returns false when there is no cache service or the URI is null or empty. Otherwise it
     * checks whether a file exists at the path the cache service gives for that URI.
     */
    private boolean cachedFileExists(String uri) {
        return cacheService != null && uri != null && uri.length() > 0 && new File(cacheService.getPath(uri)).exists();
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR broadcasts and
     * unregistered in onStop. Neither result changes the screen.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // Nothing to do for either result
                "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action);
            }

        }

    }

    /**
     * Handles the manager's broadcasts, registered between onStart and onStop. LOADED and EXPANDED
     * install the manager's current playlist, NOT_LOADED starts an expansion, and an expansion
     * error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {

                // Read before playlist is replaced below. It is true when the service has no list
                // or holds one the same as the old list, and in that case the new list is also
                // handed to the service after syncing.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode(); // keep the existing repeat mode
                ShuffleMode shuffleMode = getShuffleMode(); // keep the existing shuffle mode
                // The manager publishes its result through this static accessor, not through the
                // broadcast's extras.
                Playlist newPlaylist = Audio331047_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Runs before the adapter refresh, so that the current index taken from the
                    // service is in place when the rows are redrawn.
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    // Writes the loaded list back through the manager with the repeat and shuffle
                    // modes just applied.
                    savePlaylistFile();
                    if (wasPlaying)  {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // Restarts the blinking time when the service is paused on this list, since
                    // the list swap does not itself produce a state broadcast.
                    if ((audioService != null && isPlayingCurrentPlaylist()) && audioService.getState() == AudioService.PlaybackState.Paused && blinker != null) {
                        blinker.start();
                    }
                }

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {

                // No stored list could be used, so the list is rebuilt from the resource arrays.
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                // Same steps as PLAYLIST_LOADED, except that nothing is saved here (the EXPAND
                // request asked the manager to save after expanding) and the spinner is stopped
                // even if no list arrived.
                boolean wasPlaying = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = getRepeatMode(); // keep the existing repeat mode
                ShuffleMode shuffleMode = getShuffleMode(); // keep the existing shuffle mode
                Playlist newPlaylist = Audio331047_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncPlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    if (wasPlaying)  {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefresh();

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

                // Nothing to do

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.ERROR".equals(action)) {

                String statusValue = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                // The status travels as an enum name. A name that PlaylistStatus does not define
                // makes valueOf throw.
                PlaylistStatus status = statusValue != null ? PlaylistStatus.valueOf(statusValue) : null;

                if (status != null) {
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            // Nothing to do
                            break;
                        // Expanding failures collapse the refresh action, so the spinner started
                        // by expandPlaylist does not keep running.
                        case ERROR_EXPANDING:
                            stopRefresh();
                            break;
                        default:
                            break;
                    }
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
     * Receives the service's state, position, title and error broadcasts. Everything is ignored
     * unless the service's list is this activity's list, so playback started from another screen
     * does not move these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist())
                return;

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {

                String state = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);

                switch (AudioService.PlaybackState.valueOf(state)) {

                    // Paused shows the play button and starts blinking the current time.
                    case Paused:
                        updateControls(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;

                    // updateSeekBar also restarts the once-a-second progress updater, which stops
                    // rescheduling itself whenever playback is not running.
                    case Playing:
                        updateSeekBar();
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Stopped resets the bar and the time to zero. The title is blanked unless it
                    // already shows no_track, which is left in place.
                    case Stopped:

                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");

                        updateControls(false);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // While preparing, the pause button is shown right away and the title takes
                    // the service's now-playing text before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updateControls(true);
                        if (blinker != null && timeCurrentView != null) {
                            blinker.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeCurrent("0:00");
                        break;

                    default:
                        break;

                }

                // Every state change redraws all rows, so the row markers follow the playback
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

                return;
            }

            // The extra is a position in the same units as the seek bar's progress, and
            // TimeFormatter turns it into the label text.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {

                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                }

                return;
            }

            // An empty text becomes no_track. A real text is blanked when the service reports
            // Stopped while the title is not no_track, so a stopped player does not keep showing a
            // finished track.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {

                String text = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
                if (text == null || text.length() == 0)
                {
                    text = getString(R.string.no_track);
                } else {
                    // Clear the text when playback has stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);

                return;
            }

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // The service's error message replaces the title. A broadcast without a message leaves
            // the title as it was.
            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {

                String error = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }

                return;
            }
        }
    }

    /**
     * statusText is set even when the view cannot be found, so the text still survives recreation
     * through the bundle.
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

    private void setTimeCurrent(String time) {

        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(time);
        }

    }

    private void setTimeTotal(String time) {

        if (timeTotalView == null) {
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (timeTotalView != null) {
            timeTotalView.setText(time);
        }

    }

    /**
     * Marks the row current on the activity's list, hands the list to the service and sends the
     * play action with TRACK_INDEX. The item comes from the adapter, and nothing is sent when the
     * adapter has no item at that index or no service is connected.
     */
    private void playTrack(int trackIndex) {

        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(trackIndex) : null;

        if (item != null && audioService != null) {

            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio331047.this, audioService.getClass());
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            // Nulling the cached view makes updateSeekBar set the title from the service's
            // now-playing text on its next run.
            trackTitleView = null;
            // Binding with the play intent lets onServiceConnected update the seek bar. When
            // already bound, the bar is updated here directly.
            if (!serviceBound) {
                // The seek bar is updated once the service is connected
                serviceBinding = true;
                Audio331047.this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    /**
     * The SAVE intent carries only the file name, so the list to save is first published through
     * setCurrentPlaylist.
     */
    private void savePlaylistFile() {

        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.action.SAVE", null,
                this, Audio331047_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio331047_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);

    }

    /**
     * Maps the three RingtoneManager types to their display strings. Any other value throws
     * IllegalArgumentException.
     */
    private String ringtoneTypeName(int ringtoneType) {

        int resId;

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

        return (getString(resId));
    }

    /**
     * Lower-cases the fixed word and appends the suffix, giving "audio_event".
     */
    private static String eventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Creates the adapter on first use and afterwards only swaps in the current list. It then
     * scrolls to the row saved under "listIndex" and may start the first track.
     */
    private void refreshList() {

        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
                    this.playlist, R.layout.audio_list_row_audio331047));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(this.playlist);
            }
        }

        // getPreferences is this activity's own file, separate from getPrefs. saveListIndex writes
        // "listIndex" there in onPause and before a refresh, and 0 is used when nothing was saved.
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }

        // needsSync is true only on a fresh create, not when state is restored. Whichever of
        // refreshList and onServiceConnected finds both the list and the service ready clears it.
        // Here track 0 starts only if the service is stopped, or is paused on a different list.
        if (needsSync && this.playlist != null && this.audioService != null) {
            boolean playlistIsPlaying = this.playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                playTrack(0);
            }
            needsSync = false;
        }
    }

    /**
     * A named file shared across instances that holds the shuffle and repeat modes, unlike the
     * activity-private file used for the list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Because the preference lookup falls back to OFF and valueOf never returns null, the
     * playlist, service and OFF fallbacks are only reached when prefs is null. A stored name that
     * RepeatMode does not define makes valueOf throw.
     */
    private RepeatMode getRepeatMode() {

        RepeatMode repeatMode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            repeatMode = RepeatMode.valueOf(prefs.getString("REPEAT_MODE", RepeatMode.OFF.name()));
        }

        if (repeatMode == null) {
            if (this.playlist != null) {
                repeatMode = this.playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = RepeatMode.OFF;
                }
            }
        }

        return (repeatMode);

    }

    /**
     * Works like getRepeatMode: a non-null prefs always yields a mode, defaulting to SEQUENTIAL,
     * and the list, the service and then SEQUENTIAL are consulted only when prefs is null.
     */
    private ShuffleMode getShuffleMode() {

        ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            mode = ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", ShuffleMode.SEQUENTIAL.name()));
        }

        if (mode == null) {
            if (this.playlist != null) {
                mode = this.playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    mode = audioService.getShuffleMode();
                } else {
                    mode = ShuffleMode.SEQUENTIAL;
                }
            }
        }

        return (mode);
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible. When a list exists, the
     * list's playback state and current index are saved in the same commit.
     */
    private void saveListIndex() {

        if (layoutManager != null) {

            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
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
     * Compares with isSameAs, so a service that holds a separate but matching list still counts as
     * playing this screen's list.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (this.audioService != null && this.playlist != null && this.playlist.isSameAs(this.audioService.getPlaylist()));
    }

    /**
     * Below API level M there is nothing to ask for, so access is assumed.
     */
    private boolean canWriteSettings() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        }
        return (result);
    }

    /**
     * A device with no TelephonyManager is treated as having a phone. Only PHONE_TYPE_NONE counts
     * as having none.
     */
    private boolean hasCellularPhone() {

        boolean result = true;
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        if (manager != null) {
            result = manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        }
        return (result);
    }

    /**
     * Rebuilds the list in the manager service. The expander here gets no resources; instead the
     * four resource array ids go into the intent with SAVE_AFTER_EXPANDING. The result comes back
     * as PLAYLIST_EXPANDED or as ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {

        // Kick off the background service; it broadcasts when it is done

        Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.action.EXPAND", null,
                this.getApplicationContext(), Audio331047_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio331047/playlist_810944_633959_331047";
        expander.expandMode = ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.className = getClass().getName();
        Playlist playlist = expander.build();

        // The manager's current playlist is set to this fresh shell before the service starts, so
        // the expansion begins from the chosen modes and path.
        Audio331047_PlaylistManager.setCurrentPlaylist(playlist);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331047_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331047_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331047_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331047_track_types);

        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefresh();

    }

    /**
     * If the menu item does not exist yet, the request is remembered and onCreateOptionsMenu
     * performs it.
     */
    private void startRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Also clears the remembered request, so a menu created later does not start the spinner.
     */
    private void stopRefresh() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * On connect, the bound service is stored and the seek bar, blinker and icons are brought in
     * line with it. Then the lists are reconciled: an empty service gets this activity's list, and
     * a matching service list replaces the activity's own list.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {

            // The binder is expected to be a ServiceBinder, and the service is read from its
            // serviceReference.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;

            updateSeekBar();

            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinker != null) {
                    blinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                // A service with no list or an empty one gets this screen's list with autoplay
                // off, so connecting alone starts nothing.
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                } else {
                    if (playlist.isSameAs(svcPlaylist)) {
                        // Use the service's playlist so the activity follows the current playback
                        playlist = svcPlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(svcPlaylist);
                        }
                    }
                }

                // On this path track 0 starts once both the list and the service exist, only if
                // the service is stopped, or is paused on a different list.
                if (needsSync) {
                    boolean playlistIsPlaying = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistIsPlaying)) {
                        playTrack(0);
                    }
                    needsSync = false;
                }
            }

            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());

        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * On connect it stores the cache service and queues a save of this screen's cache file. On
     * disconnect it clears the bound flag and the load-task field.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueSave("Audio331047_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            playlistLoadTask = null;
        }
    };

    /**
     * Runs once a second (the delay is in milliseconds) only while the service reports playing,
     * rescheduling itself through the seek bar. When playback pauses or stops, the next run skips
     * rescheduling and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null && seekBar != null) {
                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(position);
                    setTimeCurrent("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };

    /**
     * Looks the seek bar up afresh on every call. It is disabled unless the service is playing
     * this activity's list. When the service has a track, the maximum, position and total time are
     * set, the progress updater is scheduled while playing, a listener is installed, and the play
     * and pause buttons are updated.
     */
    private void updateSeekBar() {

        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {

            if (audioService == null || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                return;
            }

            seekBar.setEnabled(true);

            if (audioService.hasTrack()) {

                // The duration becomes the bar's maximum, so progress values and the service's
                // seek positions share the same units.
                seekBar.setMax(audioService.getDuration());

                // The title is taken from the service only when the view cache is empty, so a
                // title set elsewhere is not overwritten on each call.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int position = audioService.getPosition();
                if (position != -1) {
                    seekBar.setProgress(position);
                    setTimeCurrent(TimeFormatter.format(position));
                } else {
                    seekBar.setProgress(0);
                    setTimeCurrent("0:00");
                }

                position = audioService.getDuration();
                if (position != -1) {
                    setTimeTotal(TimeFormatter.format(position));
                } else {
                    setTimeTotal("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }

            } else {
                seekBar.setProgress(0);
            }

            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only user drags seek, and only while this list is the one playing. The time
                    // label follows the drag in any case.
                    if (fromUser && audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }
                        setTimeCurrent(TimeFormatter.format(progress));
                    }
                }
            });

            updateControls(audioService.isPlaying());
        }

    }

    // Brings the cache states of the playlist's items in line with the files and the playback
    final class CacheUpdateTask extends AsyncTask {

        /**
         * Must be set before execute, since doInBackground dereferences it without a check.
         */
        Audio331047 activity;

        @Override
        protected final Object doInBackground(Object[] array) {

            boolean changed = false;

            if (activity.playlist != null && activity.cacheService != null) {

                // Both flags are read once per run from CacheSettings and apply to every item in
                // the loop.
                boolean deleteOnPlay = CacheSettings.isCacheEnabled();
                boolean downloadQueued = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {

                    boolean playlistMatches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, items are compared against
                    // AudioItem.empty(), and the block further down that marks the current item is
                    // skipped anyway.
                    AudioItem currentItem = playlistMatches ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {

                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }

                        String uri = item.uri;
                        boolean isSameItem = item.isSameAs(currentItem);

                        if (activity.cacheService.isKnown(uri)) {

                            CacheItem cacheItem = activity.cacheService.getItem(uri);

                            // A cached flag is cleared unless deleteOnPlay is on and the file
                            // still exists. For example, with the cache setting off, every cached
                            // flag in the list is cleared.
                            if (cacheItem.cached && !(deleteOnPlay && activity.cachedFileExists(uri))) {
                                activity.cacheService.setCached(uri, false);
                                changed = true;
                            }

                            CacheState state = cacheItem.state;
                            // With auto-download on, a QUEUED item is downloaded without priority
                            // or autoplay, but only if it is cacheable and not a live stream.
                            if (downloadQueued && state == CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri, false, false);
                                }
                            } else if ((state == CacheState.PLAYING || state == CacheState.STREAMING)
                                    && (!playlistMatches || !isSameItem)) {
                                activity.cacheService.setStatus(uri, CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        if (playlistMatches && isSameItem) {

                            // The current item gets STREAMING or PLAYING while the service plays,
                            // or PAUSED while it is paused. In any other state its status is left
                            // alone.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(uri, CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(uri, CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(uri, CacheState.PAUSED);
                                changed = true;
                            }
                        }

                    }
                }
                else {
                    // Without a service, only the cached flags are checked; play states are not
                    // touched.
                    int numItems = activity.playlist.size();
                    for (int i = 0; i < numItems && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String uri = item.uri;
                        if (activity.cacheService.isKnown(uri) && activity.cacheService.getItem(uri).cached
                                && !(deleteOnPlay && activity.cachedFileExists(uri))) {
                            activity.cacheService.setCached(uri, false);
                            changed = true;
                        }
                    }
                }
            }

            // Reports whether any status or flag changed, so that onPostExecute redraws the rows
            // only when something did.
            return new Boolean(changed);

        }

        @Override
        protected final void onPostExecute(Object output) {
            Boolean updateUi = (Boolean) output;
            // The rows are redrawn only if the task was not cancelled, something changed and the
            // list view still exists.
            if (!isCancelled() && updateUi && activity.recyclerView != null) {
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


    // ----------------------------------------
    // Inherited methods
    // ----------------------------------------

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override protected boolean isToolbarEnabled() { return true; }
    @Override protected boolean getHandleCustomWindowColor() { return false; }
    /**
     * A background of -1 leaves the controls bar as it was. The foreground goes to applyColors,
     * where -1 means falling back to the toolbar theme's text colour.
     */
    @Override protected void onToolbarSwatchReady(int tbBg, int tbFg) {

        // Use the toolbar background for the music controls bar

        if(tbBg != -1) {

            controlsColor = tbBg;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(controlsColor);
            }

        }

        applyColors(tbFg);

    }

    @Override public String[ ] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return (getString(R.string.Audio331047_activity_title));
    }

    @Override
    protected String getActivityTypeForAnalytics() { return ("Audio"); }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    /**
     * After the write-settings screen closes, the pending request continues with
     * requestStoragePermission if access is now granted, and is dropped otherwise. Every result is
     * still passed to super.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemId != -1) {
                    requestStoragePermission(pendingRequestCode, pendingItemId);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio331047_activity_title);

        // The controls bar is inflated from a stub. With NO_ID as the inflated id, the inflated
        // root keeps the id from its own layout, which onToolbarSwatchReady looks up as a
        // LinearLayout.
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID); // give the inflated view no ID
            View view = viewStub.inflate();
            if (view == null) {
                viewStub.setVisibility(View.GONE);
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

        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }

        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }


        // The layout must contain this RecyclerView, since it is used without a null check here
        // and later in playTrack and the receivers.
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler);
        this.recyclerView = recyclerView;
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);


        // Resolved once. Both share paths use it to name the app when there is no track text.
        if (appId == -1) {
            appId = AppInfo.getAppId(this);
        }

        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;

        if (savedInstanceState != null) {

            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;

            lastErrorHtml = savedInstanceState.getString("LastBad7Html");

            // A saved item means a lookup was under way. The managed progress dialog is shown
            // again after recreation, and onPrepareDialog then starts a new lookup for this item.
            trackInfoItem = (AudioItem)(savedInstanceState.getParcelable("GettingTrackInfo"));
            gettingTrackInfo = trackInfoItem != null;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                // Restores the title at once, before the service connects and sends fresh text.
                setTrackTitle(statusText);
            }

            this.startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");

        }

        // Only a fresh create may start the first track automatically, so a rotation or other
        // recreation does not restart playback.
        this.needsSync = savedInstanceState == null;

        // While the manager is still loading, nothing new is requested and PlaylistManagerReceiver
        // installs the result. Expandability is computed here only on a fresh create; after
        // recreation it comes from the bundle.
        if (Audio331047_PlaylistManager.isLoading(this)) {

            // The receiver updates the view once loading is done

            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this,
                        R.array.Audio331047_track_types, R.array.Audio331047_track_files);
                this.needRefreshAction = playlistIsExpandable;
            }

            // An expansion already in progress keeps the refresh action spinning, or has it spin
            // once the menu exists.
            if (Audio331047_PlaylistManager.isExpanding(this)) {
                startRefresh();
            }

        } else {

            playlistIsExpandable = Playlist.isExpandable(this,
                    R.array.Audio331047_track_types, R.array.Audio331047_track_files);

            if (playlistIsExpandable) {

                this.needRefreshAction = true;
                // Passes 0 instead of the usual maximum age when the info dialog was open or its
                // lookup was running.
                long maxAge = (showingTrackInfo || gettingTrackInfo) ?
                        0 : 86400000L;
                loadPlaylist(maxAge);

            } else {

                // A list that cannot be expanded is built synchronously from the four resource
                // arrays and shown at once, with no round trip through the manager service.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                // The same path is set in expandPlaylist. Both places must use this exact string.
                expander.path = "Audio331047/playlist_810944_633959_331047";
                expander = expander.withResources(this, R.array.Audio331047_track_files, R.array.Audio331047_track_titles,
                        R.array.Audio331047_track_descriptions, R.array.Audio331047_track_types);
                expander.expandMode = ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.className = getClass().getName();
                this.playlist = expander.build();

                this.refreshList();

            }

        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC); // activates HW controls for current activity

        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

        Display thisDisplay = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if(thisDisplay != null)
            lastRotation = thisDisplay.getRotation();

        // Applies the theme-derived colours now. onToolbarSwatchReady can replace them later with
        // the toolbar's colours.
        applyColors(-1);

    }

    /**
     * Binds the playback service unless a binding exists or is pending, registers the three
     * receivers that onStop removes, and redraws the seek bar and buttons from whatever service is
     * already bound.
     */
    @Override protected void onStart() {

        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, Audio331047.this,
                    AudioService.class);
            // The play and start intents carry player type 0.
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            Audio331047.this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (this.playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331047.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            this.playlistReceiver = new PlaylistManagerReceiver();
            if (this.playlistReceiver != null) {
                registerReceiver(this.playlistReceiver, intentFilter);
            }
        }

        // Set the appropriate play/pause icons
        updateSeekBar();

    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the scroll position on every pause, so refreshList can return to it after a reload.
     */
    @Override protected void onPause() {
        super.onPause();
        saveListIndex();

        retained = false;
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retained = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the track info fields and flags that onCreate reads back. The scroll offset is read
     * from the live dialog only while it is showing; otherwise it is not written, and onCreate
     * then falls back to 0.
     */
    @Override public void onSaveInstanceState (Bundle outState) {

        super.onSaveInstanceState(outState);

        if (trackInfoItem != null)  {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }

        outState.putString("LastBad7Html", lastErrorHtml);

        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        if (showingTrackInfo && trackInfoView != null) {
            final View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null)
            {
                trackInfoScrollY = view.getScrollY();
                outState.putInt ("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

        outState.putString("StatusText", statusText);

    }

    /**
     * Saves an expandable list unless the manager is already saving, cancels the cache task,
     * unbinds the service and removes the receivers. Stopping the spinner also clears any
     * remembered request to start it.
     */
    @Override protected void onStop() {
        super.onStop();

        if (playlistIsExpandable && !Audio331047_PlaylistManager.isSaving(this)) {
            savePlaylistFile();
        }

        // cancel(true) may interrupt the background loop, which also checks isCancelled on each
        // item and stops early.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        if (serviceBound) {
            Audio331047.this.unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (this.playlistReceiver != null) {
            unregisterReceiver(this.playlistReceiver);
            this.playlistReceiver = null;
        }

        this.trackTitleView = null; // forces view refresh when rejoining
        this.seekBar = null; // forces view refresh when rejoining

        stopRefresh();

    }

    /**
     * Cancels any running lookup and drops the service reference. Stopping the blinker keeps its
     * runnable from touching views after the screen is gone.
     */
    @Override protected void onDestroy() {
        super.onDestroy();
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        if (blinker != null) {
            blinker.stop();
        }
    }

    /**
     * Only expandable lists are refreshed on return. An EXPANDED status starts a new expansion and
     * skips the load; a SAVED status reloads the stored file with the usual maximum age. Any other
     * status does nothing.
     */
    @Override protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            AdManager.refresh();
            PlaylistStatus status = Audio331047_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override protected Dialog onCreateDialog(int id) {

        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:

                // The inflated view is kept in a field so that onPrepareDialog and
                // onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this)
                        .inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear the flag, so a later
                                // recreation does not show it again.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

                break;


            case DIALOG_GETTING_TRACK_INFO:

                ProgressDialog d = new ProgressDialog(this);
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the wait cancels the lookup as well and forgets its item, so
                        // the saved state no longer asks for it to be restarted.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });

                dialog = d;

                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * For the info dialog, each of the five sections (artist, album, year, stream, description)
     * shows its heading, divider and text only when its string is non-empty, and hides all three
     * otherwise. For the progress dialog, preparing it is what starts the lookup.
     */
    @Override protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        TextView textView;

        if (id == DIALOG_TRACK_INFO)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                textView = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title string, so the dialog
                    // never opens without a heading.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }

                View label = trackInfoView.findViewById(R.id.artist_heading);
                View line = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView)trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.album_heading);
                line = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView)trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.year_heading);
                line = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView)trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.shoutcast_heading);
                line = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }

                label = trackInfoView.findViewById(R.id.description_heading);
                line = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView)trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (label != null) label.setVisibility(View.VISIBLE);
                    if (line != null) line.setVisibility(View.VISIBLE);
                    if (textView != null)
                    {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        // Restore the saved scroll position once the layout is done
                        final ScrollView scrollView= (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (label != null) label.setVisibility(View.GONE);
                    if (line != null) line.setVisibility(View.GONE);
                    if (textView != null) textView.setVisibility(View.GONE);
                }
            }

        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item stored before showDialog chooses the lookup: live streams, bundled assets
            // and remote files each use their own task.
            final AudioItem item = trackInfoItem;
            if (item != null) {

                // Live streams are queried with Downloader. When the URL equals
                // lastErrorHtml, no request is made and the dialog opens with empty metadata.
                if (item.type.isLiveStream()) {

                    if (! isNewError(item.uri)) {
                        showTrackInfo(item, TrackMetadata.empty());
                        return;
                    }

                    trackInfoItem = item;
                    Downloader task = new Downloader(new Audio331047$16(this, item));
                    trackInfoTask = task;
                    task.execute(new String[] { item.uri });

                } else {

                    trackInfoItem = item;
                    Audio331047$17 listener = new Audio331047$17(this, item);

                    // Asset paths are relative to the playlist's folder: folder "music" and URI
                    // "a.mp3" open "music/a.mp3". With no folder, or an empty one, the URI is used
                    // as it is.
                    if (item.isAsset()) {   // reading metadata from an asset file

                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;

                        String url = item.uri;
                        final String folder = (playlist != null) ? playlist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            url = folder + "/" + url;
                        }

                        try {
                            final AssetFileDescriptor assetFd = getAssets().openFd(url);
                            task.execute(new AssetFileDescriptor[]{assetFd});
                        } catch (IOException e) {
                            e.printStackTrace();

                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Audio331047$18(this, item));
                            }

                        }

                    } else {    // reading metadata from a remote file

                        RemoteInfoTask task = new RemoteInfoTask(listener);
                        trackInfoTask = task;

                        task.execute(new String[]{item.uri});

                    }
                }
            } else if (handler != null) {
                // With no item to fetch (for example after a restore without "GettingTrackInfo"),
                // the progress dialog is removed on the next loop pass rather than while it is
                // being prepared, and the failure is told.
                handler.post(new Audio331047$19(this));
            }
        }
    }

    @Override public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * Inflates the menu, then removes the share item unless showShareAction is set, and keeps the
     * refresh item only when needRefreshAction is set. A refresh that was requested before the
     * menu existed is started here.
     */
    @Override public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();

        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareAction)
        {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null)
            {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (this.needRefreshAction) {
            this.refreshItem = menu.findItem(R.id.refresh);
            if (this.startProgressWhenReady) {
                startRefresh();
            }
        } else {
            this.refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the stored modes. Example: a stored ONE_TRACK checks
     * repeat_mode_single, and a stored SHUFFLE checks shuffle_mode_on.
     */
    @Override public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                int id = getShuffleMode() == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    default:
                        id = R.id.repeat_mode_off;
                        break;
                }
                menuItem = submenu.findItem(id);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return (super.onPrepareOptionsMenu(menu));

    }

    /**
     * Menu ids map to playback, mode, share and refresh actions. The shuffle cases leave handled
     * false, so after the mode changes the item is still passed to super, whose result is
     * returned.
     */
    @Override public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;

        switch (item.getItemId()) {

            // The item always answers with the no_current_track toast and does nothing else.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;


            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;


            case R.id.repeat_mode_off:
                // The repeat entries act only once a playlist exists; without one they fall
                // through to super.
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;


            // With a playing track, the text is listening_to plus the now-playing text, or nothing
            // when that text is no_track, followed by the item's URI if it is remote. Otherwise
            // the activity list's current item is described by listeningText, and the app name
            // fills in when no text results.
            case R.id.share: {

                String playingText = "";
                if (audioService != null && audioService.hasTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track))) {
                        playingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem item1 = audioService.getCurrentItem();
                    if (item1 != null) {
                        if (item1.isRemote()) {
                            if (playingText.length() > 0) {
                                playingText += " ";
                            }
                            playingText += item1.uri;
                        }
                    }
                } else {
                    if (playlist != null) {
                        int index = playlist.getCurrentIndex();
                        if (index != -1) {
                            playingText = listeningText(playlist.getCurrentItem());
                        }
                    }
                }

                if (playingText.length() == 0) {
                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                }

                final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);

                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.refresh:

                // The scroll position is saved first, so that the rebuilt list reopens at the same
                // row.
                saveListIndex();
                expandPlaylist();

                eventName();
                getActivityTitleForAnalytics();

                handled = true;

                break;


            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, Audio331047.this,
                            audioService.getClass()));
                }
                handled = true;

                break;

        }

        if (!handled) {
            if (super.onOptionsItemSelected(item))
                return true;
            else
                return false;
        }

        return true;

    }

    /**
     * Play hands this list to the service and starts at the list's current index. Prev and next go
     * to the service only while it plays this list; otherwise they just move this list's current
     * row and redraw it. Shuffle toggles, and repeat cycles from OFF to ONE_TRACK to ALL_TRACKS
     * and back to OFF.
     */
    @Override public void onClick(View v) {
        if (v == null) {
            return;
        }
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(this.playlist);
                audioService.startPosition = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null,
                        Audio331047.this, audioService.getClass());
                // Without a playlist the play request asks for index 0.
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                startService(intent);
                eventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio331047.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio331047.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes are ignored; any other index goes straight to playTrack.
        if (index < 0) {
            return;
        }

        playTrack(index);

        eventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id encodes the action and its item id carries the row position, which
     * onContextItemSelected reads back. Example: long-pressing row 4 on a phone adds the info
     * entry (group 6), then ringtone (1), notification (2) and alarm (3), each with id 4.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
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
        if (ringtoneAllowed && hasCellularPhone()) {
            menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The group id picks the action and the item id is the row index. Every group listed in the
     * switch counts as handled, even when its checks skip the work, so super only sees the other
     * groups.
     */
    @Override public boolean onContextItemSelected(MenuItem item) {

        boolean handled = false;

        final int id = item.getItemId();

        if (id != -1) {

            switch (item.getGroupId()) {

                case 1: // set ringtone
                    if (this.ringtoneAllowed) {
                        // When write-settings access is granted, the chain goes straight to the
                        // storage permission. Otherwise the settings screen comes first, and
                        // onActivityResult continues from there.
                        if (this.canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_RINGTONE, id);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_RINGTONE, id);
                        }
                    }
                    handled = true;
                    break;


                case 2: // set notification sound
                    if (this.notificationAllowed) {
                        if (this.canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_NOTIFICATION, id);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_NOTIFICATION, id);
                        }
                    }
                    handled = true;
                    break;


                case 3: // set alarm sound
                    if (this.alarmAllowed) {
                        if (this.canWriteSettings()) {
                            requestStoragePermission(PERMISSION_REQUEST_ALARM, id);
                        } else {
                            requestWriteSettings(PERMISSION_REQUEST_ALARM, id);
                        }
                    }
                    handled = true;
                    break;


                case 4: // share
                    if (this.shareAllowed) {
                        Intent shareIntent = null;
                        if (playlist != null) {
                            AudioItem item1 = playlist.getItem(id);
                            if (item1 != null) {
                                String playingText = listeningText(item1);
                                if (playingText.length() == 0) {
                                    playingText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
                                }
                                shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, playingText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                        }
                    }
                    handled = true;
                    break;


                case 6: // track info

                    if (playlist != null) {

                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            item1.type.isLiveStream();
                            // The item is stored before showDialog because onPrepareDialog for the
                            // progress dialog reads trackInfoItem to start the lookup.
                            trackInfoItem = item1;
                            this.showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                    handled = true;

                    break;


                // Downloads a cacheable, non-live item with autoplay on: directly through the
                // bound cache service, or by sending a DOWNLOAD intent when it is not bound.
                case 11: // download, then play
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                boolean priority = false;
                                boolean autoPlay = true;
                                cacheService.download(item1.uri, priority, autoPlay);
                            } else {
                                Intent intent = new Intent(
                                        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            eventName();
                            this.getActivityTitleForAnalytics();
                        }
                    }
                    handled = true;
                    break;


                // Same as group 11 but with autoplay off, so the file is only stored.
                case 12: // download
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null && item1.isCacheable() && !item1.type.isLiveStream()) {
                            if (cacheService != null) {
                                boolean priority = false;
                                boolean autoPlay = false;
                                cacheService.download(item1.uri, priority, autoPlay);
                            } else {
                                Intent intent = new Intent(
                                        "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item1.uri);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;


                case 13: // cancel download
                    // Cancelling needs the bound cache service; without it the entry does nothing.
                    if (playlist != null && cacheService != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            cacheService.cancelDownload(item1.uri);
                        }
                    }
                    handled = true;
                    break;


                case 14: // play
                case 15:
                    playTrack(id);
                    eventName();
                    getActivityTitleForAnalytics();
                    handled = true;
                    break;

                case 16: // pause
                    // Pause and stop apply only when this row is the current track on the list the
                    // service is playing.
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null,
                                Audio331047.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        Intent intent = new Intent(audioService.getStopAction(), null,
                                Audio331047.this, audioService.getClass());
                        startService(intent);
                    }
                    handled = true;
                    break;

                case 18: // reset position

                    if (audioService != null && playlist != null) {

                        boolean shouldRefresh = false;

                        // For the playing row, the service seeks to 0 and any cached progress is
                        // reset. For other rows, only the cached progress is reset. The rows are
                        // redrawn only if something was reset.
                        if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(id)) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(id), 0);
                            }
                            shouldRefresh = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(id), 0);
                            shouldRefresh = true;
                        }

                        if (shouldRefresh) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    handled = true;
                    break;

                // Deletes the row's cached file through the bound service, or with a DELETE intent
                // when it is not bound.
                case 19: { // delete cached file
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(id);
                        if (item1 != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(item1.uri);
                            } else {
                                Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null,
                                        this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", item1.uri);
                                startService(intent);
                            }
                        }
                    }
                    handled = true;
                    break;

                }

                default:
                    break;

            }

        }

        if (!handled) {
            return super.onContextItemSelected(item);
        }

        return (true);

    }

    /**
     * A grant calls setSound for the row saved in pendingItemId. A denial, or an empty result when
     * the prompt is interrupted, sets nothing. Other codes go to super. In every case the pending
     * fields are cleared at the end.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case PERMISSION_REQUEST_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case PERMISSION_REQUEST_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case PERMISSION_REQUEST_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemId = -1;
    }

}
