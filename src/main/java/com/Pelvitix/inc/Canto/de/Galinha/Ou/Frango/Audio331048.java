/*
 * Shows a list of audio tracks in a RecyclerView and drives playback through a bound AudioService.
 * Play, pause, seek and list taps turn into service intents, and the service's state broadcasts
 * come back through AudioServiceReceiver to update the seek bar, the title and the play/pause
 * buttons. The playlist is either built at once from resource arrays or, when it can be expanded,
 * loaded and expanded by Audio331048_PlaylistManager, whose broadcasts arrive through
 * PlaylistManagerReceiver. A long press on a row offers track info and setting the track as a
 * ringtone, notification or alarm; pendingRequestType and pendingTrackIndex carry that choice
 * through the write-settings screen and the storage-permission request. onStart binds the service
 * and registers the receivers, and onStop undoes both.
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

public class Audio331048 extends AndromoActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Dialog ids for showDialog. DIALOG_GETTING_TRACK_INFO is the progress dialog, and preparing
     * it starts the metadata lookup. DIALOG_TRACK_INFO is the result dialog, filled from the
     * trackInfo fields.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;
    /**
     * These three request codes double as the context-menu group ids for ringtone, notification
     * and alarm. The group number travels as the request type into requestStorageThenSetAudio,
     * then as the permission request code, and onRequestPermissionsResult maps it back. The three
     * values therefore have to stay equal to the group ids used in onCreateItemContextMenu.
     */
    private static final int PERMISSIONS_RINGTONE_REQUEST = 1;
    private static final int PERMISSIONS_NOTIFICATION_SOUND_REQUEST = 2;
    private static final int PERMISSIONS_ALARM_SOUND_REQUEST = 3;
    /**
     * Request code for the system write-settings screen opened with startActivityForResult;
     * onActivityResult matches it and then moves on to the storage-permission step.
     */
    private static final int PERMISSIONS_WRITE_SETTINGS_REQUEST = 50;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    /**
     * Replaced in onStart by the stored player type, so STREAM holds only until the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private SeekBar seekBar;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private View trackInfoView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * One Toast kept by showToast and reused, so quick shuffle or repeat taps replace the message
     * instead of queueing new toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * ARGB tint for the transport buttons and time labels. applyThemeColors overwrites it and
     * derives inactiveColor from it, so both start out equal.
     */
    private int activeColor = 0xDFFFFFFF;
    private int inactiveColor = activeColor;
    /**
     * serviceBound turns true only in onServiceConnected. serviceBindRequested is set when
     * bindService is called, so a second onStart before the connection arrives does not bind
     * again. onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * True while the result dialog is open; cleared by its OK button and by cancel. It is saved
     * across recreation and makes onCreate load the playlist with a max age of zero.
     */
    boolean showingTrackInfo;
    /**
     * metadataTask is the lookup now running; cancelling the progress dialog and onDestroy both
     * cancel it. pendingItem is the item being looked up, parcelled into saved state so the lookup
     * can resume after recreation.
     */
    TrackInfoTask metadataTask;
    AudioItem pendingItem;
    /**
     * Scroll offset of the result dialog. It is saved from the live ScrollView and re-applied with
     * a post once the description has been laid out.
     */
    int trackInfoScrollY;
    /**
     * The last text given to setTrackTitle. It is kept so the title survives recreation and so the
     * Stopped handling can tell whether the no_track message is showing.
     */
    private String statusText;
    String trackInfoTitle, trackInfoArtist, trackInfoAlbum, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = false;
    private boolean showShareAction = false;
    private MenuItem refreshItem;
    /**
     * Set only when the activity starts without saved state. It is consumed once both a playlist
     * and the service exist, either in refreshPlaylistView or in onServiceConnected, where it may
     * start track 0.
     */
    private boolean needsPlaylistRefresh;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it is true whenever the playlist
     * can be expanded.
     */
    private boolean needRefreshAction;
    /**
     * Records a refresh animation asked for before the menu item existed, so onCreateOptionsMenu
     * can start it later.
     */
    private boolean progressPending;
    private boolean playlistExpandable;
    private boolean blinkOn = false;
    private final Handler handler = new Handler();
    /**
     * A value of -1 in either field means no ringtone-style request is pending. The pair is set
     * before any permission step and cleared after each final outcome.
     */
    private int pendingRequestType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Display rotation read once in onCreate.
     */
    private int rotation = -1;
    /**
     * Resource id of the app name, fetched lazily from AppInfo and used as the fallback text when
     * sharing.
     */
    int appNameResId = -1;
    private AudioService audioService;
    private AudioCacheService cacheService;
    private boolean cacheBound;
    private PlaylistLoadTask cacheLoader;
    private CacheSyncTask cacheTask;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set true when the framework retains a non-configuration instance and reset in every onPause.
     */
    private boolean isRetaining;
    private static boolean analyticsEnabled = true;
    /**
     * Static, so every instance of this screen shares one helper for the parent-navigation check.
     */
    private static AndromoActivity.NavigationHelper navHelper = new AndromoActivity.NavigationHelper();
    /**
     * LIST_INDEX_KEY, CURRENT_TRACK_KEY and PLAYER_STATE_KEY go into the activity's own
     * getPreferences file. The two mode keys go into the named file from getPrefs. The rest are
     * keys in the instance-state Bundle.
     */
    private static final String LIST_INDEX_KEY = "listIndex";
    private static final String CURRENT_TRACK_KEY = "currentTrack";
    private static final String PLAYER_STATE_KEY = "playerState";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String TRACK_INFO_SCROLL_KEY = "TrackInfoScrollY";
    private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_PENDING_KEY = "GettingTrackInfo";
    /**
     * Holds lastFailedUrl in the saved Bundle.
     */
    private static final String TRACK_INFO_FAILED_KEY = "LastBad7Html";
    private static final String STATUS_TEXT_KEY = "StatusText";
    private static final String START_PROGRESS_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_IS_EXPANDABLE_KEY ="PlaylistIsExpandable";

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper, which is given this activity and the string "material".
        return Audio331048.navHelper.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent class names come from a string-array resource, not from code.
        return getResources().getStringArray(R.array.activity_000_classes);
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
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }


    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio331048_activity_title);
    }

    @Override
    public void onBackPressed() {
       super.onBackPressed();
    }


    private static String getAnalyticsEventName() {
        // Lower-cases "Audio" and appends "_event", giving "audio_event".
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setToolbarTitle(R.string.Audio331048_activity_title);

        // Inflates the controls layout into the stub. NO_ID lets the inflated view keep the id
        // from its own layout, which is how the controls are found later when their background
        // colour is set.
        final ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.music_controls);
            viewStub.setInflatedId(View.NO_ID);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        // Each button is looked up only when its field is still null and is wired only when found;
        // updatePlayPauseButtons reuses the same cached fields.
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
        final ImageButton previousButton = (ImageButton) findViewById(R.id.prev);
        if (previousButton != null) {
            previousButton.setOnClickListener(this);
        }
        final ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        final ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // The RecyclerView must exist in audio_main; it is used below without a null check, and
        // refreshPlaylistView and playTrack read its adapter.
        playlistView = (RecyclerView) findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppId(this);
        }

        boolean shouldRefreshPlaylist = false;
        boolean gettingTrackInfo = false;
        // Restores the track-info state. A saved pendingItem also counts as an info lookup in
        // progress, and either case sets the playlist max age to zero further down.
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
            showingTrackInfo = gettingTrackInfo;
            lastFailedUrl = savedInstanceState.getString(TRACK_INFO_FAILED_KEY);
            pendingItem = (AudioItem) savedInstanceState.getParcelable(TRACK_INFO_PENDING_KEY);
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_KEY, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            // Puts the restored status text into the title view straight away instead of waiting
            // for a service broadcast.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            progressPending = savedInstanceState.getBoolean(START_PROGRESS_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
        }

        // Only a fresh start, with no saved state, asks for the first playlist to auto-play once
        // the service is ready.
        if (savedInstanceState == null) {
            shouldRefreshPlaylist = true;
        }
        needsPlaylistRefresh = shouldRefreshPlaylist;

        // When the manager is idle this decides between the two paths: an expandable playlist is
        // loaded asynchronously through the manager, and a fixed one is built here from the
        // resource arrays.
        if (!Audio331048_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio331048_track_types, R.array.Audio331048_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The max age is zero while track info is showing or being fetched; otherwise it
                // is one day, 24 × 60 × 60 × 1000 = 86,400,000 ms.
                final long maxAge = showingTrackInfo || gettingTrackInfo ? 0L : 24L * 60L * 60L * 1000L; // one day
                startPlaylistLoad(maxAge);
            } else {
                // A fixed playlist is built synchronously from the files, titles, descriptions and
                // types arrays, using the saved shuffle and repeat modes, and shown at once.
                final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio331048/playlist_810944_633959_331048";
                final Playlist.PlaylistExpander trackExpander = expander.withResources(this,
                        R.array.Audio331048_track_files,
                        R.array.Audio331048_track_titles,
                        R.array.Audio331048_track_descriptions,
                        R.array.Audio331048_track_types);
                trackExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackExpander.shuffleMode = loadShuffleMode();
                trackExpander.repeatMode = loadRepeatMode();
                trackExpander.className = getClass().getName();
                playlist = trackExpander.build();
                refreshPlaylistView();
            }
        } else {
            // When the manager is already busy, expandability is worked out again only on a fresh
            // start, because otherwise the saved flag is kept. The refresh animation is requested,
            // and it stays pending until the menu item exists.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio331048_track_types, R.array.Audio331048_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio331048_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // Passing -1 makes applyThemeColors take the tint from the toolbar theme, because no
        // palette colour is known yet.
        applyThemeColors(-1);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // The pending item is parcelled only while a lookup is running; onCreate treats its
        // presence as a lookup to restart.
        if (pendingItem != null) {
            outState.putParcelable(TRACK_INFO_PENDING_KEY, pendingItem);
        }
        outState.putString(TRACK_INFO_FAILED_KEY, lastFailedUrl);
        outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog is showing, so
        // a stale offset is not saved when the dialog is closed.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_KEY, progressPending);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Runs only when the activity is being kept across a configuration change; onPause resets
        // the flag.
        isRetaining = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onToolbarSwatchReady(int bgColor, int fgColor) {
        // A bgColor of -1 means there is no swatch colour, so the controls keep their background.
        // fgColor goes to applyThemeColors, where -1 again means the theme colour.
        if (bgColor != -1) {
            toolbarColor = bgColor;
            final LinearLayout controlsView = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsView != null) {
                controlsView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(fgColor);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // onPrepareDialog runs on every showDialog. The result dialog is refilled from the fields
        // each time, and each show of the progress dialog starts a new lookup.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                // Works only on the view inflated in onCreateDialog, and only while the dialog is
                // meant to be visible.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        // A null or empty title falls back to the track_has_no_title string, so
                        // the title row is never blank.
                        textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }

                    // Each optional section has a heading, a divider line and a text view that are
                    // shown or hidden together. A null or empty value hides all three, and the
                    // album, year, shoutcast and description sections below repeat this.
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View rowView = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    rowView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    rowView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    rowView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    rowView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the new description has been
                            // laid out. trackInfoScrollY is 0 for a fresh result and the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (rowView != null) {
                            rowView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // For live streams, isNewUrl compares the URI with lastFailedUrl. A matching or
                // null URI skips the download and shows the dialog with TrackMetadata.empty(), so
                // only the title and description appear.
                final AudioItem item = pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewUrl(item.uri)) {
                            pendingItem = item;
                            // The Downloader reports back through TrackDownloadCallback, which
                            // reaches this activity through the static helpers further down.
                            final Downloader streamTask = new Downloader(new TrackDownloadCallback(this, item));
                            metadataTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                        } else {
                            showTrackInfo(item, TrackMetadata.empty());
                        }
                    } else {
                        pendingItem = item;
                        final TrackTagsCallback listener = new TrackTagsCallback(this, item);

                        // Assets are read through a file descriptor. Their path is prefixed with
                        // the playlist folder when it is non-empty, so folder "sounds" and uri
                        // "a.mp3" give "sounds/a.mp3". Anything else goes to RemoteInfoTask with
                        // the URI string.
                        if (item.isAsset()) {
                            final AssetInfoTask assetTask = new AssetInfoTask(listener);
                            metadataTask = assetTask;
                            try {
                                final String path = item.uri;
                                final String fileUri = playlist != null && playlist.folder != null && !"".equals(playlist.folder) ?
                                        playlist.folder + "/" + path : path;
                                assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(fileUri)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                metadataTask = null;
                                pendingItem = null;
                                if (handler != null) {
                                    handler.post(new ShowTrackInfoWithoutTagsTask(this, item));
                                }
                            }
                        } else {
                            final RemoteInfoTask localTask = new RemoteInfoTask(listener);
                            metadataTask = localTask;
                            localTask.execute(new String[]{item.uri});
                        }
                    }
                } else {
                    // With nothing pending, for example after recreation without a saved item, the
                    // progress dialog is removed through a post instead of being left open, and
                    // the failure is told.
                    if (handler != null) {
                        handler.post(new TrackInfoFailedTask(this));
                    }
                }
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_GETTING_TRACK_INFO:
                // Created once per id until removeDialog. Cancelling the progress dialog cancels
                // the lookup and removes the dialog, so the next show builds a new one; with no
                // task running, cancel leaves it in place.
                final ProgressDialog progress = new ProgressDialog(this);
                progress.setMessage(getString(R.string.getting_track_info));
                progress.setIndeterminate(true);
                progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                return progress;

            case DIALOG_TRACK_INFO:
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear showingTrackInfo, so saved
                                // state does not reopen a dismissed dialog.
                                showingTrackInfo = false;
                            }
                        })

                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int itemIndex) {
        // The item id of each entry carries the row index and the group id carries the action: 6
        // is track info, 1 to 3 are ringtone, notification and alarm, and 4 is share.
        // onContextItemSelected reads both.
        if (playlist != null) {
            if (playlist.isValidIndex(itemIndex)) {
                final AudioItem item = playlist.getItem(itemIndex);

                if (item != null) {
                    contextMenu.setHeaderTitle(item.title);
                    contextMenu.add(6, itemIndex, Menu.NONE, R.string.audio_context_menu_track_info);
                } else {
                    // With no item at that index the header is generic and the info entry is left
                    // out, but the sound entries are still added.
                    contextMenu.setHeaderTitle(R.string.audio_context_menu_title); // generic message
                }

                // The ringtone entry needs telephony; hasTelephony treats a missing
                // TelephonyManager as having it.
                if (ringtoneEnabled && hasTelephony()) {
                    contextMenu.add(1, itemIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
                }
                if (notificationEnabled) {
                    contextMenu.add(2, itemIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
                }
                if (alarmEnabled) {
                    contextMenu.add(3, itemIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
                }

                if (shareEnabled) {
                    contextMenu.add(4, itemIndex, Menu.NONE, R.string.audio_context_menu_share);
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The row index comes back as the item id. An id of -1 skips the switch and goes to the
        // superclass.
        final int itemIndex = item.getItemId();

        if (itemIndex != -1) {
            switch (item.getGroupId()) {
                case 1:
                    if (ringtoneEnabled) {
                        if (canWriteSettings()) {
                            // Groups 1 to 3 go through the write-settings check first. Below
                            // Android M canWriteSettings is always true, so these go straight to
                            // the storage-permission step.
                            requestStorageThenSetAudio(1, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(1, itemIndex);
                        }
                        return true;
                    }
                    break;

                case 2:
                    if (notificationEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetAudio(2, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(2, itemIndex);
                        }
                        return true;
                    }
                    break;

                case 3:
                    if (alarmEnabled) {
                        if (canWriteSettings()) {
                            requestStorageThenSetAudio(3, itemIndex);
                        } else {
                            requestWriteSettingsThenSet(3, itemIndex);
                        }
                        return true;
                    }
                    break;

                case 4:
                    if (shareEnabled) {
                        // Builds a plain-text ACTION_SEND from describeTrack. When there is no
                        // playlist or no item, a toast is shown and no intent is started, but the
                        // selection still counts as handled.
                        Intent intent = null;

                        if (playlist != null) {
                            final AudioItem audioItem = playlist.getItem(itemIndex);
                            if (audioItem != null) {
                                String desc = describeTrack(audioItem);
                                if (desc.length() == 0) {
                                    desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                                }

                                intent = new Intent(Intent.ACTION_SEND);
                                intent.setType("text/plain");
                                intent.putExtra(Intent.EXTRA_TEXT, desc);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (intent != null) {
                            startActivity(intent);
                        }

                        return true;
                    }
                    break;

                // Storing the item and showing the progress dialog is enough, because
                // onPrepareDialog starts the lookup for pendingItem.
                case 6:
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            pendingItem = audioItem;
                            showDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                    return true;

                case 11: // download item
                    // Only cacheable, non-live items are downloaded. A bound cache service is
                    // called directly; otherwise a DOWNLOAD intent starts the cache service,
                    // carrying the URI and autoplay set to true.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true);
                            } else {
                                final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                    }
                    break;

                case 12: // download item in background
                    // Same as the download above, but with autoplay false, so the file is fetched
                    // without starting playback.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, false);
                            } else {
                                final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
                                startService(intent);
                            }
                            return true;
                        }
                    }
                    break;

                case 13:
                    // Cancelling needs the bound cache service; without it nothing happens.
                    if (playlist != null && cacheService != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                            return true;
                        }
                    }
                    break;

                case 14:
                case 15: {
                    playTrack(itemIndex);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
                break;

                case 16: // pause
                    // Acts only when the row is the current item of the playlist the service
                    // holds. The start position is reset and autoplay turned off before the pause
                    // action is sent.
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentPlaylistItem = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        if (isCurrentPlaylistItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(pauseIntent);
                            return true;
                        }
                    }
                    break;

                case 17: // stop
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentPlaylistItem = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        if (isCurrentPlaylistItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(stopIntent);
                            return true;
                        }
                    }
                    break;

                case 18: // jump to start
                    // For the current track the service seeks to 0 and the cached progress is
                    // reset. For any other track only the cached progress is reset, which needs a
                    // bound cache service. The list is redrawn either way so the progress bars
                    // update.
                    if (audioService != null && playlist != null) {
                        final boolean isCurrentPlaylistItem = playlist.isSameAs(audioService.getPlaylist()) &&
                                playlist.isCurrentIndex(itemIndex);
                        if (isCurrentPlaylistItem) {
                            audioService.startPosition = 0;
                            audioService.setAutoPlay(false);
                            audioService.seekTo(0);

                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(itemIndex), 0);
                            }

                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged(); // update progress bar
                            }

                            return true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(itemIndex), 0);

                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged(); // update progress bar
                            }
                            return true;
                        }

                    }
                    break;

                case 19: // delete
                    // Deletes the cached copy, through the bound cache service when it is there
                    // and otherwise through a DELETE intent to the cache service.
                    if (playlist != null) {
                        final AudioItem audioItem = playlist.getItem(itemIndex);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteCachedFile(audioItem.uri);
                            } else {
                                final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
                                startService(intent);
                            }
                        }
                    }
                    break;

                default:
                    return super.onContextItemSelected(item);
            }
            // Every case that ends with break lands here, so the selection counts as handled even
            // when its conditions were not met; only unknown groups go to the superclass.
            return true;
        }

        return super.onContextItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // After the system settings screen closes, the grant is checked again with
        // canWriteSettings rather than read from resultCode. When it is granted, the saved type
        // and index continue to the storage step; when it is not, the pending request is dropped.
        switch (requestCode) {
            case PERMISSIONS_WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingRequestType != -1 && pendingTrackIndex != -1) {
                        requestStorageThenSetAudio(pendingRequestType, pendingTrackIndex);
                    }
                } else {
                    pendingRequestType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request code equals the context-menu group, 1 to 3, and chooses the RingtoneManager
        // type. An empty grantResults array is treated as a denial.
        switch (requestCode) {
            case PERMISSIONS_RINGTONE_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case PERMISSIONS_NOTIFICATION_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case PERMISSIONS_ALARM_SOUND_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

        // Cleared after every result, including codes passed to the superclass, so no stale
        // request outlives its callback.
        pendingRequestType = -1;
        pendingTrackIndex = -1;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share action is kept only when showShareAction is set and is then forced into the
        // toolbar with its icon; otherwise it is removed.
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
        // refreshItem is stored so startRefreshAnimation and stopRefreshAnimation can expand and
        // collapse its action view. A pending animation is started now that the item exists.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);

            if (progressPending) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;

            menu.removeItem(R.id.refresh);
        }

        // Calls the superclass's three-argument variant with the inflater already used here.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Ticks the shuffle and repeat radio items from the stored preferences each time the menu
        // opens, so they follow changes made with the indicator buttons.
        final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            final SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (shuffleMenu != null) {
                int id = Playlist.ShuffleMode.SEQUENTIAL == loadShuffleMode() ?
                        R.id.shuffle_mode_off :
                        R.id.shuffle_mode_on;
                final MenuItem selectedItem = shuffleMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (repeatItem != null) {
            final SubMenu repeatMenu = repeatItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // Starts from repeat_mode_off, and only ONE_TRACK and ALL_TRACKS replace it.
                int id = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                final MenuItem selectedItem = repeatMenu.findItem(id);
                if (selectedItem != null) {
                    selectedItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            // Only shows a toast; no scrolling happens.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                // The list position and playback state are saved before the manager rebuilds the
                // playlist.
                savePlaybackState();
                startPlaylistExpand();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                handled = true;
                break;

            // handled stays false for the shuffle items, so the superclass also sees the
            // selection.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.repeat_mode_all:
                // The repeat items act only when a playlist exists; otherwise they fall through to
                // the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.share:
                    String desc = "";

                    // With a track in the service, the text is the listening_to string around its
                    // now-playing caption, unless the caption is empty or the no_track text. The
                    // item URI is added after a space when the item is remote. Otherwise the
                    // current list item is described, and the app name is the last resort.
                    if (audioService != null && audioService.hasTrack()) {
                        final String caption = audioService.getNowPlayingText();
                        if (caption != null && caption.length() > 0 && !caption.equals(getString(R.string.no_track))) {
                            desc = getString(R.string.listening_to, caption);
                        }

                        final AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null && audioItem.isRemote()) {
                            if (desc.length() > 0) {
                                desc = desc + " ";
                            }
                            desc += audioItem.uri;
                        }
                    } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                        desc = describeTrack(playlist.getCurrentItem());
                    }
                    if (desc.length() == 0) {
                        desc = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                    }

                    final Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, desc);

                    startActivity(intent);

                    handled = true;
                    break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                handled = true;
            }
        }

        return handled;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Every pause saves the first fully visible row and the playback state, which
        // refreshPlaylistView reads back later.
        savePlaybackState();

        isRetaining = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are refreshed on restart. An EXPANDED status starts a new
        // expansion, a SAVED status loads the saved file with a one-day max age, and any other
        // status does nothing.
        if (playlistExpandable) {
            AdManager.refresh();

            PlaylistStatus status = Audio331048_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpand();
            } else if (status == PlaylistStatus.SAVED) {
                startPlaylistLoad(24L * 60L * 60L * 1000L); // one day
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Read on every start, so a changed preference applies after the next onStart.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds with the START action, player type 0 and BIND_AUTO_CREATE. The service reference
        // arrives later in playerConnection, so playback code checks audioService for null until
        // then.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Each receiver is registered only when its field is null; onStop unregisters it and sets
        // the field back to null, which keeps register and unregister in pairs.
        if (audioServiceReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null) {
            final IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                registerReceiver(playlistReceiver, intentFilter);
            }
        }
        // Run here so the seek bar starts disabled until the service connects and the playlist
        // matches.
        updateSeekBar();

    }

    @Override
    protected void onStop() {
        super.onStop();

        // Saves an expandable playlist unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio331048_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding resets both flags, so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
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
        // Clearing titleView makes updateSeekBar set the title from the service again. Clearing
        // seekBar drops the old view until updateSeekBar finds it once more.
        titleView = null;
        seekBar = null;
        // Also clears progressPending, so a later menu rebuild does not restart the animation.
        stopRefreshAnimation();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels any running lookup, so its callbacks have no task or pending item left to
        // finish.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingItem = null;

        audioService = null;
        if (refreshBlinker != null) {
            refreshBlinker.stop();
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            switch (view.getId()) {
                case R.id.play:
                    // Play hands the whole playlist to the service with its current index, or 0
                    // when there is no playlist, and player type 0.
                    if (audioService != null) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;

                case R.id.pause:
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.stop:
                    if (audioService != null) {
                        final Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;

                case R.id.prev:
                    // Previous and next go to the service only while it plays this playlist.
                    // Otherwise they just move the selection in the local playlist and redraw the
                    // list, and a toast is shown when there is no playlist.
                    if (isPlayingCurrentPlaylist()) {
                        final Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.previous();

                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.next:
                    if (isPlayingCurrentPlaylist()) {
                        final Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                        startService(intent);
                    } else {
                        if (playlist != null) {
                            playlist.advance(Playlist.AdvanceReason.MANUAL);

                            final RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;

                case R.id.indicator_shuffle:
                    // The shuffle indicator switches between SEQUENTIAL and SHUFFLE and shows a
                    // toast.
                    final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                    if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    } else {
                        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;

                case R.id.indicator_repeat:
                    // The repeat indicator cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast
                    // at each step.
                    final Playlist.RepeatMode repeatMode = loadRepeatMode();
                    switch (repeatMode) {
                        case OFF:
                            setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        case ONE_TRACK:
                            setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        case ALL_TRACKS:
                            setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    }
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int itemIndex) {
        // A negative index, such as a row with no adapter position, is ignored.
        if (itemIndex < 0) {
            return;
        }

        playTrack(itemIndex);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    private final ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service in serviceReference; the first connection also sets
            // serviceBound.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            serviceBound = true;
            updateSeekBar();

            // If playback is already paused when the activity connects, the blinking time display
            // starts at once.
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
                if (refreshBlinker != null) {
                    refreshBlinker.start();
                }
            }

            if (playlist != null && audioService != null) {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // When the service holds a non-empty playlist that matches this one, the activity
                // adopts the service's instance so that the current index and state match.
                // Otherwise the service is given the activity's playlist. Either way autoplay is
                // turned off.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }

                // On a fresh start this plays track 0 when the service is stopped, or paused on
                // another playlist, and then clears the flag so it happens only once.
                if (needsPlaylistRefresh) {
                    if (audioService.isStopped() || (audioService.isPaused() && !playlist.isSameAs(servicePlaylist))) {
                        playTrack(0);
                    }
                    needsPlaylistRefresh = false;
                }
            }


            // The indicators are retinted once the service exists, using the stored modes.
            updateShuffleIcon(loadShuffleMode());
            updateRepeatIcon(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the cache service and queues a save under the file name given here.
            cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            cacheService.queueSave("Audio331048_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Also drops cacheLoader along with the bound flag.
            cacheLoader = null;
        }
    };

    // Blinks the current time while playback is paused.
    private BlinkTimer refreshBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                // Each tick flips the visibility of the current-time label, giving the blink;
                // nothing happens before that label has been found.
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // A position of -1 shows as "0:00". The runnable stops rescheduling itself
                    // once the service is no longer playing; updateSeekBar restarts it.
                    final int position = audioService.getPosition();

                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Re-run again in 1 second
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    private void fillTrackInfo(AudioItem item, TrackMetadata info) {
        final String shoutcastText;
        // Metadata is compared by reference with TrackMetadata.empty(). Real metadata adds the
        // song title after two line separators: item "Station" and song "Tune" give "Station", a
        // blank line, then "Tune".
        if (info != null && info != TrackMetadata.empty()) {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0 ?
                    item.title + lineSeparator + lineSeparator + info.getSongTitle() : item.title;
            // Five lines: online when status is non-zero and offline otherwise, then current and
            // unique listeners, peak listeners, maximum listeners and bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(info.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(info.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(info.bitrate)))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            // Empty shoutcast text hides that section of the dialog.
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set to empty here, so those sections stay hidden for this
        // screen's lookups, while the description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void showTrackInfo(final AudioItem item, final TrackMetadata info) {
        // The task state is cleared at once. The dialog work is posted to the UI thread, so
        // callbacks from background tasks can call this method.
        metadataTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Closes the progress dialog before the result dialog opens and starts the
                    // result at the top.
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    fillTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isNewUrl(item.uri);
                }
            });
        }
    }

    /**
     * The steps the track-info helpers (TrackDownloadCallback, TrackTagsCallback,
     * ShowTrackInfoWithoutTagsTask) take on this screen: showTrackInfo hands a stream's status on,
     * resetTrackInfo forgets the finished lookup, scrollTrackInfoToTop opens the info at its top.
     */
    static void showTrackInfo(Audio331048 activity, AudioItem item, TrackMetadata info) {
        activity.showTrackInfo(item, info);
    }

    static void resetTrackInfo(Audio331048 activity) {
        activity.metadataTask = null;
        activity.pendingItem = null;
    }

    static void scrollTrackInfoToTop(Audio331048 activity) {
        activity.trackInfoScrollY = 0;
    }

    // Brings the new playlist in line with the one the service is playing.
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            final Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.prepare();
                // If the service's list differs from this one and is not the same as the new one,
                // the method returns without handing over. If it is the same list, the service's
                // index is kept when it still points at the service's current item; otherwise the
                // item is looked up in the new list, first as an item and then by URI.
                if (!servicePlaylist.isEqualTo((Object) playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one outside the new list, leaves the new list's current
                    // index as it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so rows show the right playing
                // or paused marker.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    private boolean isCachedFileAvailable(String url) {
        // True only with a bound cache service, a non-empty URL and a file at the path the service
        // gives for it.
        return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
    }

    private void startPlaylistLoad(long desiredTime) {
        // Asks the manager to load the saved JSON playlist with the given max age. It answers with
        // a LOADED or NOT_LOADED broadcast, and NOT_LOADED leads to an expansion.
        final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.action.LOAD", null, this, Audio331048_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331048_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", desiredTime);
        startService(intent);
    }

    private void startPlaylistExpand() {
        final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio331048_PlaylistManager.class);

        // The manager is seeded with a playlist from the expander, carrying the path, the stored
        // modes and this class name. The four resource-array ids are sent in the intent, and the
        // result is saved after expanding.
        final Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio331048/playlist_810944_633959_331048";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = loadShuffleMode();
        expander.repeatMode = loadRepeatMode();
        expander.className = getClass().getName();
        Audio331048_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID", R.array.Audio331048_track_files);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio331048_track_titles);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio331048_track_descriptions);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio331048_track_types);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331048_playlist.json");
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The refresh animation stops on an EXPANDED broadcast or an expansion error.
        startRefreshAnimation();
    }

    private void savePlaylist() {
        final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.action.SAVE", null, this, Audio331048_PlaylistManager.class);
        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331048_playlist.json");
        // The playlist must be handed to the manager before the SAVE intent is sent, because the
        // service saves whatever it finds there.
        Audio331048_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }

        // The adapter is created once, with this activity as its click and context-menu listener;
        // later calls only swap in the new playlist.
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331048));
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            // Scrolls back to the row saved by savePlaybackState, or to row 0 when nothing was
            // saved.
            final int listIndex = prefs.getInt(LIST_INDEX_KEY, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        // don't start playing until service is bound and ready to receive playlist
        if (needsPlaylistRefresh) {
            // The flag is cleared only when both a playlist and the service exist, so the check is
            // repeated from onServiceConnected if the service is not bound yet.
            if (playlist != null && audioService != null) {
                final boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
                    playTrack(0);
                }
                needsPlaylistRefresh = false;
            }
        }
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // The first fully visible row, or 0 when no row is fully visible.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == -1) {
                listIndex = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(LIST_INDEX_KEY, listIndex);
                    if (playlist != null) {
                        editor.putString(PLAYER_STATE_KEY, playlist.playbackState.name());
                        editor.putInt(CURRENT_TRACK_KEY, playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are stored before the activity
                    // goes on stopping.
                    editor.commit();
                }
            }
        }
    }

    private void playTrack(int itemIndex) {
        if (playlist != null) {
            // The index is set even when no service exists, so the selection moves without
            // playback.
            playlist.setCurrentIndex(itemIndex);
        }

        final PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        // The item is taken from the adapter; with no adapter, or a null item, nothing is sent.
        final AudioItem item = adapter != null ? (AudioItem) adapter.getItem(itemIndex) : null;

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            final Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", itemIndex);

            startService(intent);

            // A null titleView makes the next updateSeekBar set the title from the service's
            // now-playing text.
            titleView = null;

            // audioService can still be set after a disconnect. In that case the play intent is
            // also used to bind again, and the seek bar is refreshed from onServiceConnected.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    private void updateSeekBar() {
        // Looked up again each time, because onStop drops the reference.
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            boolean canSeek = false;

            if (audioService != null) {
                if (isPlayingCurrentPlaylist()) {

                    // The seek bar is enabled whenever the service holds this playlist, even
                    // before a track is loaded.
                    seekBar.setEnabled(true); // regardless

                    if (audioService.hasTrack()) {

                        // The seek range is the track's duration as the service reports it; a
                        // duration of -1 shows as "0:00".
                        seekBar.setMax(audioService.getDuration());

                        if (titleView == null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        final int position = audioService.getPosition();

                        final String currentTime;
                        if (position != -1) {
                            seekBar.setProgress(position);
                            currentTime = TimeFormatter.format(position);
                        } else {
                            seekBar.setProgress(0);
                            currentTime = "0:00";
                        }

                        setCurrentTimeText(currentTime);

                        final int duration = audioService.getDuration();
                        final String totalTime;
                        if (duration != -1) {
                            totalTime = TimeFormatter.format(duration);
                        } else {
                            totalTime = "0:00";
                        }

                        setTotalTimeText(totalTime);

                        // If the service is actually playing now, start updating again.
                        if (audioService.isPlaying()) {
                            seekBar.postDelayed(progressUpdater, 1000L);
                        }
                    } else {
                        seekBar.setProgress(0);
                    }


                    // Allow scrubbing only if the current playlist is playing.
                    seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                        @Override
                        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                            // User scrubbing seeks the service only while it plays this playlist,
                            // but the time label follows the thumb in either case.
                            if (fromUser && audioService != null) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormatter.format(progress));
                            }
                        }

                        @Override
                        public void onStartTrackingTouch(SeekBar seekBar) { }

                        @Override
                        public void onStopTrackingTouch(SeekBar seekBar) { }
                    });

                    // Runs after the listener is set, so the play/pause buttons match the
                    // service's state.
                    updatePlayPauseButtons(audioService.isPlaying());

                    canSeek = true;
                }
            }

            if (!canSeek) {
                seekBar.setEnabled(false);
            }
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tmgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having telephony; only PHONE_TYPE_NONE returns
        // false.
        return (tmgr == null || tmgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    private void startRefreshAnimation() {
        // Without the menu item the request is kept in progressPending, and onCreateOptionsMenu
        // starts the animation later.
        if (refreshItem != null) {
            MenuItemCompat.expandActionView(refreshItem);
            progressPending = false;
        } else {
            progressPending = true;
        }
    }

    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.collapseActionView(refreshItem);
        }
        progressPending = false;
    }


    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts are ignored unless the service is playing this activity's playlist.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
                String stateText = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
                intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
                switch (AudioService.PlaybackState.valueOf(stateText)) {
                    case Stopped: {
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        // Stopped resets the seek bar and time, shows the play button and stops
                        // the blink with the time visible. It blanks the title unless the title is
                        // already the no_track message.
                        setCurrentTimeText("0:00");

                        updatePlayPauseButtons(false);

                        if (refreshBlinker != null && currentTimeView != null) {
                            refreshBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                    }
                    break;

                    case Playing: {
                        // Playing goes through updateSeekBar, which sets the range and restarts
                        // the one-second progress updater.
                        updateSeekBar();
                        updatePlayPauseButtons(true);

                        if (refreshBlinker != null && currentTimeView != null) {
                            refreshBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                    }
                    break;

                    case Paused: {
                        updatePlayPauseButtons(false);

                        if (refreshBlinker != null) {
                            refreshBlinker.start();
                        }
                    }
                    break;

                    // Preparing shows the service's now-playing text and the pause button, and
                    // resets progress to 0:00 until playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);

                        if (refreshBlinker != null && currentTimeView != null) {
                            refreshBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list, so row markers follow the playback state.
                final RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    final int progress = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(progress);

                    setCurrentTimeText(TimeFormatter.format(progress));
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String message = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");

                // An empty or null text becomes the no_track message. While stopped, a new text is
                // blanked unless the title already shows the no_track message.
                if ((message == null || message.length() == 0)) {
                    message = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals((getString(R.string.no_track)))) {
                        message = "";
                    }
                }

                setTrackTitle(message);
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {

            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
                final String msg = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
                // An error message replaces the track title; a null message leaves it unchanged.
                if (msg != null) {
                    setTrackTitle(msg);

                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Reconciles the cache service's records with the playlist in the background and returns
     * whether anything changed, so onPostExecute redraws the list only then. Each loop checks
     * isCancelled, so cancelling in onStop stops it part way.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio331048 activity;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            final Playlist playlist = activity.playlist;

            if (playlist != null && activity.cacheService != null) {
                final boolean podcastCachingEnabled = CacheSettings.isCacheEnabled();
                final boolean podcastAutoQueueEnabled = CacheSettings.isAutoDownloadEnabled();

                if (activity.audioService != null) {
                    final boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When another playlist is playing, the current item is AudioItem.empty(), so
                    // no row matches as the current track.
                    final AudioItem currentState = playlistPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem == null) {
                            continue;
                        }

                        final String url = audioItem.uri;
                        final boolean isCurrentTrack = audioItem.isSameAs(currentState);

                        if (activity.cacheService.isKnown(url)) {
                            final CacheItem cacheItem = activity.cacheService.getItem(url);
                            // An entry marked cached loses the mark when caching is off or its
                            // file is missing.
                            if (cacheItem.cached && !(podcastCachingEnabled && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setCached(url, false);
                                updated = true;
                            }

                            final CacheItem.CacheState state = cacheItem.state;
                            // Queued entries are downloaded in the background only with
                            // auto-download on and only for cacheable, non-live items. Playing or
                            // streaming marks on any row other than the current one are reset to
                            // STOPPED.
                            if (podcastAutoQueueEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    activity.cacheService.download(audioItem.uri, false, false);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                if (!playlistPlaying || !isCurrentTrack) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    updated = true;
                                }
                            }
                        }

                        // The current track gets STREAMING or PLAYING while the service plays, and
                        // PAUSED while it is paused.
                        if (playlistPlaying && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.PLAYING);
                                }
                                updated = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setStatus(url, CacheItem.CacheState.PAUSED);
                                updated = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only the cached flags are reconciled.
                    final int size = activity.playlist.size();

                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        final AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            final String url = audioItem.uri;
                            if (activity.cacheService.isKnown(url) && activity.cacheService.getItem(url).cached
                                    && !(podcastCachingEnabled && activity.isCachedFileAvailable(url))) {
                                activity.cacheService.setCached(url, false);
                                updated = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.cacheService;
            }

            return new Boolean(updated);
        }

        @Override
        protected void onPostExecute(Object result) {
            boolean updated = (Boolean) result;

            if (!isCancelled() && updated) {
                if (activity.playlistView != null) {
                    final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }

        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playNow is worked out against the old playlist before it is replaced. It is true
                // when the service has no playlist or holds the old one.
                boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist newPlaylist = Audio331048_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    // The loaded list takes the stored modes, is synced with the service and
                    // shown, and is then saved back through the manager.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());
                    savePlaylist();

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateSeekBar();
                    // If the service is paused on this playlist, the time display starts blinking.
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            if (refreshBlinker != null) {
                                refreshBlinker.start();
                            }
                        }
                    }
                }
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable saved playlist, the list is rebuilt by expansion.
                startPlaylistExpand();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // do nothing
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, except there is no save here, because the expand request
                // already asked the manager to save afterwards. The refresh animation stops at the
                // end.
                boolean playNow = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode repeatMode = loadRepeatMode();
                final Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                final Playlist newPlaylist = Audio331048_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateShuffleIcon(loadShuffleMode());
                    updateRepeatIcon(loadRepeatMode());

                    if (playNow) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331048.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String stateName = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
                if (stateName != null) {
                    // Only an expansion error stops the refresh animation; load and save errors
                    // leave the screen as it is.
                    final PlaylistStatus status = PlaylistStatus.valueOf(stateName);
                    switch (status) {
                        case ERROR_LOADING:
                            break;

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
        private static final String BROADCAST_SET_COMPLETED = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET";
        private static final String BROADCAST_ERROR = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR";

        public SetRingtoneReceiver() {
            super();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if (BROADCAST_SET_COMPLETED.equals(action)) {
                // do nothing
            } else if (BROADCAST_ERROR.equals(action)) {
                // do nothing
            }
        }
    }

    private void setTrackTitle(String s) {
        // Stored so the title survives recreation through STATUS_TEXT_KEY.
        statusText = s;

        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(s);
        }
    }

    private void setCurrentTimeText(String s) {
        // The time label is looked up lazily, once.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTotalTimeText(String s) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(s);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Shows the pause button only when playing is reported and the service holds this
        // playlist; otherwise the play button. Exactly one of the two is visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }


    private SharedPreferences getPrefs() {
        // A named private preferences file that holds the shuffle and repeat modes.
        return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // The stored name goes through valueOf, with SEQUENTIAL as the default. valueOf does
            // not return null, so the fallbacks below apply only when getPrefs returns null.
            mode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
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

    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode mode = null;

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            // Same pattern as the shuffle mode, with OFF as the default.
            mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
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

    private void updateShuffleIcon(Playlist.ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int tintColor;
            // SHUFFLE takes the active tint; SEQUENTIAL and any other value take the inactive tint
            // and the plain shuffle icon.
            switch (mode) {
                case SEQUENTIAL:
                    tintColor = inactiveColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    break;

                case SHUFFLE:
                    tintColor = activeColor;
                    break;

                default:
                    tintColor = inactiveColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateRepeatIcon(Playlist.RepeatMode mode) {
        ImageView button = (ImageView) findViewById(R.id.indicator_repeat);
        if (button != null) {
            int tintColor;
            // ONE_TRACK gets the repeat-one icon and the active tint. OFF and any other value get
            // the plain icon and the inactive tint.
            switch (mode) {
                case OFF:
                    tintColor = inactiveColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    break;

                case ONE_TRACK:
                    tintColor = activeColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    break;

                case ALL_TRACKS:
                    tintColor = activeColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    break;

                default:
                    tintColor = inactiveColor;
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // A local list set to SHUFFLE is shuffled at once. The service's list is shuffled only
        // when there is no local list or its order differs, so a list the service shares with this
        // activity is not shuffled twice.
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode== Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
            if (mode==Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(mode);

        // The mode is committed to preferences so loadShuffleMode and the menu checks read it
        // back.
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // The service, the local playlist, the icon and the preferences all get the new mode.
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
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int id = R.string.ringtone;
        // Maps a RingtoneManager type to its display name; any other value throws
        // IllegalArgumentException.
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons and tells them apart by which;
        // cancelListener handles back or outside taps.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    private void requestStorageThenSetAudio(int type, final int itemIndex) {
        // Stored first, so the permission callback can find the type and index.
        pendingRequestType = type;
        pendingTrackIndex = itemIndex;

        if (ContextCompat.checkSelfPermission(Audio331048.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // With a rationale shown first, the request code is read from pendingRequestType when
            // OK is pressed; a refusal clears the pending request. Without a rationale the request
            // goes out at once with type as its code.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Audio331048.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestType = -1;
                                        pendingTrackIndex = -1;
                                }
                            }
                        },

                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
            }
        } else {
            // With storage already granted, the track is set at once. A type other than 1 to 3
            // does nothing, and the pending request is cleared either way.
            switch (type) {
                case PERMISSIONS_RINGTONE_REQUEST:
                    setTrackAs(itemIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case PERMISSIONS_NOTIFICATION_SOUND_REQUEST:
                    setTrackAs(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case PERMISSIONS_ALARM_SOUND_REQUEST:
                    setTrackAs(itemIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestType = -1;
            pendingTrackIndex = -1;
        }
    }

    private void requestWriteSettingsThenSet(int type, final int itemIndex) {
        pendingRequestType = type;
        pendingTrackIndex = itemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Opens the system write-settings screen for this package; the
                                // answer comes back in onActivityResult under
                                // PERMISSIONS_WRITE_SETTINGS_REQUEST.
                                final Intent writeSettingsIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettingsIntent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));
                                startActivityForResult(writeSettingsIntent, PERMISSIONS_WRITE_SETTINGS_REQUEST);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestType = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },

                new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestType = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private void setTrackAs(int itemIndex, int type) {
        // The checks run in order: external storage mounted, playlist present, index valid, not a
        // live stream, and telephony present for a ringtone. Each failure shows its own toast.
        boolean mounted = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
        if (mounted) {
            if (playlist != null) {
                final AudioItem audioItem = playlist.isValidIndex(itemIndex) ? playlist.getItem(itemIndex) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    } else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the playlist folder and the type; its
                        // outcome is broadcast to SetRingtoneReceiver.
                        final Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_ITEM", audioItem);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
        }
    }

    private String describeTrack(AudioItem audioItem) {
        String s = "";

        if (audioItem != null) {
            final String title = audioItem.title;

            if (title != null && title.length() > 0) {
                s = title;
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String year = audioItem.year;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;

                // Artist, album and year are added in brackets and separated by commas, skipping
                // any that are empty. Title "T", artist "A", no album and year "1999" give "T (A,
                // 1999)".
                if (hasArtist || hasAlbum || hasYear) {
                    s += " (";
                    if (hasArtist) {
                        s += artist;
                        if (hasAlbum) {
                            s += ", " + album;
                        }
                        if (hasYear) {
                            s += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            s += album;
                            if (hasYear) {
                                s += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                s += year;
                            }
                        }
                    }
                    s += ")";
                }

                // A remote item gets its URI after a space; an item without a title is described
                // by its URI alone.
                if (audioItem.isRemote()) {
                    if (s.length() > 0) {
                        s += " ";
                    }
                    s += audioItem.uri;
                }
            } else { // we have no title, so use url instead
                final String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    s = audioItem.uri;
                }
            }
        }

        // The text is always wrapped in the listening_to string, even when it is empty.
        s = getString(R.string.listening_to, s);
        return s;
    }


    private boolean canWriteSettings() {
        boolean canWrite = true;
        // From Android M on, writing system settings needs the user's grant through
        // Settings.System.canWrite; below M it is assumed.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }

        return canWrite;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The Toast is created once with empty text; later calls only change the text and show
            // it again.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    private boolean isNewUrl(String url) {
        // A null URL is never treated as new; any other URL is new unless it equals lastFailedUrl.
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Restored from saved state and compared by isNewUrl. volatile makes a write from any thread
     * visible to the UI thread.
     */
    volatile String lastFailedUrl;

    private void applyThemeColors(int paletteColor) {
        // With -1, the text colour of the toolbar theme becomes the active colour when the theme
        // attribute resolves; otherwise the current activeColor stays. The inactive colour is then
        // derived from the active one through the same theme.
        if (paletteColor == -1) {
            final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeResId != 0) {
                final Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
                paletteColor = ThemeUtils.getTextColor(themedContext);
                activeColor = paletteColor;
            }
        } else {
            activeColor = paletteColor;
        }
        inactiveColor = activeColor;

        final int toolbarThemeResId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeResId != 0) {
            final Context themedContext = ThemeUtils.getThemedContext(this, toolbarThemeResId);
            inactiveColor = ThemeUtils.getInactiveColor(themedContext, activeColor);
        }

        ImageView imageView;

        // The transport buttons and time labels take the active colour, while the shuffle and
        // repeat indicators start inactive until updateShuffleIcon and updateRepeatIcon retint
        // them.
        imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }


}
