/*
 * Runs an audio playlist screen: it obtains a Playlist, shows it in a RecyclerView and turns
 * button, row and menu actions into action intents for a bound AudioService. Playlist loading and
 * expansion happen in Audio331032_PlaylistManager, which hands the result back through a static
 * current playlist plus broadcasts; PlaylistManagerReceiver installs that playlist locally and in
 * the service. AudioServiceReceiver mirrors the service's state, position and now-playing text
 * onto the controls, but only while the service holds this screen's playlist. onStart binds the
 * service and registers the receivers, and onStop saves, unbinds and unregisters them. Shuffle and
 * repeat choices live in shared preferences and are read again whenever they are needed.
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
 * The activity listens to its own control buttons and to PlaylistAdapter row clicks and
 * context-menu requests, which is why refreshPlaylistView passes this three times when it builds
 * the adapter.
 */
public class Audio331032 extends AndromoActivity implements View.OnClickListener,
	PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	private static boolean firstLaunch = true;
	/**
	 * One static helper serves every instance; isParentReachable asks it about the "material"
	 * parent.
	 */
	private static AndromoActivity.NavigationHelper parentChecker = new AndromoActivity.NavigationHelper();

	protected LinearLayoutManager    layoutManager;
	/**
	 * Cleared when the cache service disconnects.
	 */
	private   PlaylistLoadTask       cacheController;
	/**
	 * Set from the binder in cacheConnection; stays null until that connection succeeds, so every
	 * use checks for null or falls back to sending intents.
	 */
	private   AudioCacheService      cacheService;
	private   boolean                cacheServiceBound;
	private   CacheSyncTask          cacheSyncTask;
	/**
	 * The last text given to setTrackTitle, kept even when the title view is missing so it can be
	 * saved in onSaveInstanceState and compared with the no_track string when playback stops.
	 */
	private   String                 statusText;
	private   View                   trackInfoView;
	/**
	 * Scroll offset of the track-info dialog; captured on save while the dialog shows and reset to
	 * 0 whenever new info is shown.
	 */
	int                              trackInfoScrollY;
	/**
	 * The trackInfo strings are filled by showTrackInfo or restored from the saved bundle and read
	 * by onPrepareDialog, which hides each section whose string is null or empty.
	 */
	String                           trackInfoTitle;
	String                           trackInfoAlbum;
	String                           trackInfoArtist;
	String                           trackInfoYear;
	String                           trackInfoShoutcast;
	String                           trackInfoDescription;
	/**
	 * The item whose info is being fetched; non-null makes onPrepareDialog start a fetch, and it
	 * is saved as a parcelable so a pending fetch survives recreation.
	 */
	AudioItem                        infoItem;
	/**
	 * The running info fetch; cancelled when the progress dialog is cancelled and in onDestroy.
	 */
	TrackInfoTask                    infoTask;
	/**
	 * Compared with a live stream's uri by isDifferentHtml and saved under "LastBad7Html".
	 */
	volatile String                  lastErrorHtml;
	private   AudioService           audioService;
	private   AudioServiceReceiver   audioServiceReceiver;
	private   MenuItem               refreshMenuItem;
	/**
	 * Read again from PodcastPreferences in every onStart.
	 */
	private   PlayerType             playerType = PlayerType.STREAM;
	protected RecyclerView           playlistView;
	private   SeekBar                progressBar;
	private   TextView               currentTimeView;
	private   TextView               totalTimeView;
	private   TextView               titleView;
	private   ImageButton            playButton;
	private   ImageButton            pauseButton;
	private   Toast                  toast = null;
	private   Playlist               playlist;
	/**
	 * Both colors start equal; setToolbarIconColor recomputes them from the toolbar theme or the
	 * swatch.
	 */
	private   int                    activeIconColor = (int) 0xdfffffff;
	private   int                    inactiveIconColor = (int) 0xdfffffff;
	/**
	 * serviceBound is set by audioConnection on connect; bindPending is set just before
	 * bindService; onStart binds only when both are false, and onStop clears both after unbinding.
	 */
	private   boolean                serviceBound = false;
	private   boolean                bindPending = false;
	private   SetRingtoneReceiver    setRingtoneReceiver;
	/**
	 * These flags decide which context-menu entries onCreateItemContextMenu adds and whether
	 * onContextItemSelected acts on them; sharing starts off.
	 */
	private   boolean                ringtoneEnabled = true;
	private   boolean                notificationEnabled = true;
	private   boolean                alarmEnabled = true;
	private   boolean                shareEnabled = false;
	private   boolean                shareMenuVisible = false;
	/**
	 * True when the track resources can be expanded by the playlist manager; saved across
	 * recreation and checked in onRestart and onStop.
	 */
	private   boolean                playlistExpandable;
	private   PlaylistManagerReceiver playlistManagerReceiver;
	/**
	 * Display rotation taken in onCreate; -1 until then.
	 */
	private   int                    displayRotation = -1;
	/**
	 * -1 means not looked up yet; onCreate fills it from AppInfo, and share text uses it to get
	 * the app name.
	 */
	int appIconId = -1;
	private int  toolbarColor;
	private boolean			blinkOn      = false;
	/**
	 * Each tick flips the current-time label between visible and invisible, which makes it blink
	 * while playback is paused; stopBlinking stops it and makes the label visible again.
	 */
	private BlinkTimer    blinker = new BlinkTimer(new Runnable() {
		@Override public final void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
				blinkOn = !blinkOn; } } });
	/**
	 * Created with the activity, so posted runnables run on the thread that built it and may touch
	 * views.
	 */
	private final Handler		   handler		  = new Handler();
	/**
	 * Polls the service position and reposts itself every 1000 ms only while the service reports
	 * playing, so the loop ends by itself after pause or stop. A position of -1 means none: the
	 * bar receives -1 and the label shows 0:00.
	 */
	private Runnable			   progressUpdater= new Runnable() {
		@Override public final void run() {
			if(audioService == null) return;
			if(progressBar != null) {
				int pos = audioService.getPosition();
				if(pos != -1) {
					progressBar.setProgress(pos);
					setCurrentTimeText(TimeFormatter.format(pos)); }
				else {
					progressBar.setProgress(pos);
					setCurrentTimeText("0:00"); }
				if(audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000); } } };
	/**
	 * On connect the service instance is taken from the ServiceBinder and asked to queue a save
	 * under "Audio331032_cache.dat".
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheServiceBound = true;
			cacheService.queueSave("Audio331032_cache.dat");
		}
		@Override
		public final void onServiceDisconnected(final ComponentName name) {
			cacheServiceBound = false;
			cacheController = null;
		}
	};
	/**
	 * Builds "audio_event" from the lower-cased type name.
	 */
	private static String getEventName()
	{
		return "Audio".toLowerCase() + "_event";
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio331032_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
	/**
	 * Caches the title view on first use; onStop and playTrackAt null it so the next lookup and
	 * title refresh happen again.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;
		if(titleView == null) titleView = (TextView) findViewById(R.id.track_title);
		if(titleView != null) titleView.setText(title);
	}
	/**
	 * The pause button appears only when the service is playing and holds this playlist; otherwise
	 * play shows. For example, playing another screen's playlist still shows play here.
	 */
	private void updatePlayPauseButtons(final boolean isPlaying)
	{
		final boolean switchToPause = isPlaying && isPlayingThisPlaylist();
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) {
			if(switchToPause) playButton.setVisibility(View.GONE);
			else              playButton.setVisibility(View.VISIBLE); }
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) {
			if(switchToPause) pauseButton.setVisibility(View.VISIBLE);
			else              pauseButton.setVisibility(View.GONE); }
	}
	/**
	 * Both time setters look their view up lazily and do nothing if the layout lacks it.
	 */
	private void setCurrentTimeText(final String time)
	{
		if(currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current); }
		if(currentTimeView != null) {
			currentTimeView.setText(time); }
	}
	private void setTotalTimeText(final String time)
	{
		if(totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total); }
		if(totalTimeView != null) {
			totalTimeView.setText(time); }
	}
	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers must pass RingtoneManager constants, not the 1 to 3 request codes.
	 */
	private String getTypeLabel(final int type)
	{
		int resourceId;
		switch(type) {
			case RingtoneManager.TYPE_RINGTONE: resourceId = R.string.ringtone; break;
			case RingtoneManager.TYPE_NOTIFICATION: resourceId = R.string.notification_sound; break;
			case RingtoneManager.TYPE_ALARM: resourceId = R.string.alarm_sound; break;
			default: throw new IllegalArgumentException("Invalid type: " + type); }
		return getString(resourceId);
	}
	/**
	 * Here type is a request code, 1 ringtone, 2 notification, 3 alarm, which is also the
	 * permission request code. The pending pair is stored first because onRequestPermissionsResult
	 * reads pendingItemIndex when the user answers.
	 */
	private void setRingtoneWithPermission(final int type, final int itemIndex)
	{
		pendingRequestCode = type;
		pendingItemIndex = itemIndex;		
		int granted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without storage permission, the rationale dialog asks first when the platform says to;
		// otherwise the request goes straight out with type as its request code.
		if(granted != PackageManager.PERMISSION_GRANTED) {
			if(ActivityCompat.shouldShowRequestPermissionRationale(Audio331032.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				String message = getString(R.string.file_save_permission_request);
				showConfirmDialog(message,
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							switch(which) {
								case DialogInterface.BUTTON_POSITIVE:
									String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
									// pendingRequestCode still equals type here unless another
									// request replaced it while the dialog was open.
									ActivityCompat.requestPermissions(Audio331032.this, permissions, pendingRequestCode);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									// Declining clears the pending pair so a later permission
									// result cannot act on a stale row.
									pendingRequestCode = -1;
									pendingItemIndex = -1;
									break; } }
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingRequestCode = -1;
							pendingItemIndex = -1;
						}
				} ); }				
			else {
				String[] permissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
				ActivityCompat.requestPermissions(Audio331032.this, permissions, type); } }					
		else {
			// With permission already held, each code maps to its RingtoneManager type, for
			// example 3 gives TYPE_ALARM; any other code starts nothing, and the pending pair is
			// cleared either way.
			switch(type) {
				case 1: startSetRingtoneService(itemIndex, RingtoneManager.TYPE_RINGTONE); break;
				case 2: startSetRingtoneService(itemIndex, RingtoneManager.TYPE_NOTIFICATION); break;
				case 3: startSetRingtoneService(itemIndex, RingtoneManager.TYPE_ALARM); break; }
			pendingRequestCode = -1;
			pendingItemIndex = -1; }				
	}
	/**
	 * -1 in either field means no ringtone request is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingItemIndex = -1;
	/**
	 * Checks, in order, that external storage is mounted, that a playlist and a valid item exist,
	 * that the item is not a live stream and that a ringtone target has a phone; each failure
	 * shows a toast and returns. On success SetRingtoneService gets the item, the playlist folder
	 * and the type.
	 */
	private void startSetRingtoneService(final int itemIndex, final int type)
	{
		boolean isStorageMounted = false;
		String state = Environment.getExternalStorageState();
		// A null storage state counts as not mounted.
		if(state != null) isStorageMounted = (Environment.MEDIA_MOUNTED.equals(state));
		if(!isStorageMounted) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getTypeLabel(type)),
	        		Toast.LENGTH_LONG).show();
			return;
		}		
		if(playlist != null) {
			AudioItem item = null;
			if(playlist.isValidIndex(itemIndex)) item = playlist.getItem(itemIndex);			
			if(item != null) {
				if(item.type.isLiveStream()) {
					Toast.makeText(Audio331032.this, getString(R.string.unable_to_set_live_stream, getTypeLabel(type)),
    					Toast.LENGTH_LONG).show();
					return; }
				// Only the ringtone type needs phone service; notification and alarm sounds pass
				// this check on any device.
				if(!hasPhoneService() && type == RingtoneManager.TYPE_RINGTONE) {
					Toast.makeText(Audio331032.this, R.string.unable_to_set_ringtone_on_wifi,
    					Toast.LENGTH_LONG).show();
					return; }
				Intent setRingtoneIntent = new Intent(Audio331032.this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango." +
						"SetRingtoneService.AUDIO_ITEM", item);
				setRingtoneIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango." +
						"SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango." +
						"SetRingtoneService.RINGTONE_TYPE", type);
				startService(setRingtoneIntent); }
			else {
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
    				.show(); } }
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); }
	}
	/**
	 * A fixed preference file shared by any activity that opens it by this name; it holds
	 * REPEAT_MODE and PLAYLIST_MODE, while list position goes to the activity's own getPreferences
	 * file.
	 */
	private SharedPreferences getAppPreferences()
	{
		return getSharedPreferences("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioActivity", Context.MODE_PRIVATE);
	}
	/**
	 * Applies the mode to the service and the local playlist, updates the icon, then persists it
	 * with commit, which writes synchronously; a null or empty message shows no toast.
	 */
	private void setRepeatMode(final RepeatMode newMode, String message)
	{
		if(audioService != null) audioService.setRepeatMode(newMode);
		if(playlist != null) playlist.repeatMode = newMode;
		updateRepeatIcon(newMode);		
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null ) {
				editor.putString("REPEAT_MODE", newMode.name());
				editor.commit(); } }
		if(message != null && message.length() > 0) showToast(message);
	}
	/**
	 * The local list is reshuffled when shuffle is turned on. The service's copy is reshuffled
	 * only when hasSameOrder reports no shared order, so a shared order is shuffled once.
	 * Turning shuffle off reshuffles nothing.
	 */
	private void setShuffleMode(final ShuffleMode newMode, final String message)
	{
		if(playlist != null) {
			playlist.shuffleMode = newMode;
			if(newMode == ShuffleMode.SHUFFLE) playlist.shuffle(); }
		Playlist servicePlaylist = null;
		if(audioService != null) servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null) {
			servicePlaylist.shuffleMode = newMode;
			if(newMode == ShuffleMode.SHUFFLE) {
				if(playlist == null || !servicePlaylist.hasSameOrder(playlist)) {
					servicePlaylist.shuffle(); } } }
		updateShuffleIcon(newMode);
		// The shuffle mode is stored under PLAYLIST_MODE, the key getSavedShuffleMode reads.
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null ) {
				editor.putString("PLAYLIST_MODE", newMode.name());
				editor.commit(); } }
		if(message != null && message.length() > 0) showToast(message);		
	}
	/**
	 * OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon tinted
	 * active, and ALL_TRACKS the plain icon; for these three the color filter set after the switch
	 * decides the final tint. Any other mode is tinted inactive and returns early.
	 */
	private void updateRepeatIcon(final RepeatMode mode)
	{
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		if(indicatorRepeat != null) {
			int colorId;
			switch(mode) {
				case OFF:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					colorId = inactiveIconColor; break;
				case ONE_TRACK:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					colorId = activeIconColor; break;			
				case ALL_TRACKS:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					colorId = activeIconColor; break;
				default:
					indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicatorRepeat.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return; }
			indicatorRepeat.setColorFilter(colorId, PorterDuff.Mode.SRC_IN); }
	}
	/**
	 * SEQUENTIAL resets the drawable and tints it inactive; SHUFFLE only changes the tint to
	 * active and keeps the current drawable.
	 */
	private void updateShuffleIcon(final ShuffleMode newMode)
	{
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(indicatorShuffle != null) {
			int colorId;
			switch(newMode) {
				case SEQUENTIAL:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					colorId = inactiveIconColor;
					break;
				case SHUFFLE:
					colorId = activeIconColor; break;				
				default:
					indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicatorShuffle.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
					return; }
			indicatorShuffle.setColorFilter(colorId, PorterDuff.Mode.SRC_IN); }
	}
	/**
	 * A missing key reads as OFF; a stored name that is not a RepeatMode constant makes valueOf
	 * throw IllegalArgumentException. The playlist, service and OFF fallbacks apply only when no
	 * preferences object is returned.
	 */
	private RepeatMode getSavedRepeatMode()
	{
		RepeatMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			String repeat = prefs.getString("REPEAT_MODE",
				RepeatMode.OFF.name());
			mode = RepeatMode.valueOf(repeat); }
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.repeatMode; }
			else {
				if(audioService != null) {
					mode = audioService.getRepeatMode(); }
				else {
					mode = RepeatMode.OFF; } } }
		return mode;
	}
	/**
	 * Same scheme as the repeat mode with SEQUENTIAL as default; an unknown stored name throws
	 * from valueOf.
	 */
	private ShuffleMode getSavedShuffleMode()
	{
		ShuffleMode mode = null;
		SharedPreferences prefs = getAppPreferences();
		if(prefs != null) {
			String shuffle = prefs.getString("PLAYLIST_MODE",
				ShuffleMode.SEQUENTIAL.name());
			mode = ShuffleMode.valueOf(shuffle); }
		if(mode == null) {
			if(playlist != null) {
				mode = playlist.shuffleMode; }
			else {
				if(audioService != null) {
					mode = audioService.getShuffleMode(); }
				else {
					mode = ShuffleMode.SEQUENTIAL; } } }
		return mode;
	}	
	/**
	 * One Toast is reused, so quick taps replace its text instead of queueing several toasts.
	 */
	private void showToast(final String message)
	{
		if(message != null && message.length() > 0) {
			if(toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT); }
			if(toast != null) {
				toast.setText(message);
				toast.show(); } }
	}	
	/**
	 * The same click listener serves OK and Cancel and tells them apart by the which argument; the
	 * cancel listener covers back presses and taps outside.
	 */
	private void showConfirmDialog(final String message, final DialogInterface.OnClickListener clickListener,
		final DialogInterface.OnCancelListener cancelListener)
	{
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}
	/**
	 * True only for a non-null value that differs from lastErrorHtml; while lastErrorHtml is null,
	 * any non-null uri counts as different.
	 */
	private boolean isDifferentHtml(final String newHtml)
	{
		return (newHtml != null && !newHtml.equals(lastErrorHtml));
	}
	/**
	 * Needs a bound cache service and a non-empty url; the file checked is the one
	 * cacheService.getPath gives for the url.
	 */
	private boolean isCachedFilePresent(final String url)
	{
		return cacheService != null && url != null && url.length() > 0 && new File(cacheService.getPath(url)).exists();
	}
	/**
	 * Callable from fetch callbacks: it clears the pending fetch at once and posts the UI work to
	 * the handler, which removes the progress dialog, fills the info fields and shows the info
	 * dialog.
	 */
	private void showTrackInfo(final AudioItem item, final TrackMetadata metadata)
	{
        infoTask = null;	
        infoItem = null;
        if(handler != null) {
            handler.post(new Runnable() {
                @Override final public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					String extendedInfo = "";
					// TrackMetadata.empty() is compared by reference, so only that exact instance
					// counts as no metadata.
					if(metadata != null && metadata != TrackMetadata.empty()) {
						String line = System.getProperty("line.separator");
        				StringBuilder info = new StringBuilder();
        				if(metadata.getSongTitle().length() <= 0) {
        					// With a song title, the dialog title is the item title, two line
        					// separators and the song, e.g. "Radio" and "Tune" give "Radio", a
        					// blank line, then "Tune".
        					trackInfoTitle = item.title; }
        				else {
        					trackInfoTitle  = item.title + line + line + metadata.getSongTitle(); }
       					// A status of 0 reads as offline and any other value as online; listener
       					// counts, peaks, maximum and bitrate follow, one per line.
       					info.append(getString(metadata.status != 0 ?
       						R.string.metadata_status_online :
       						R.string.metadata_status_offline))
       						.append(line);
   						info.append(getString(R.string.metadata_current_listeners,
   							metadata.currentListeners, metadata.uniqueListeners))
   							.append(line);
   						info.append(getString(R.string.metadata_peak_listeners,
   							metadata.peakListeners))
   							.append(line);
   						info.append(getString(R.string.metadata_max_listeners,
   							metadata.maxListeners))
   							.append(line);
   						info.append(getString(R.string.metadata_bitrate, metadata.bitrate));
        				extendedInfo = info.toString(); }
        			else {
        				trackInfoTitle = item.title; }
					trackInfoShoutcast = extendedInfo;
					// Artist, album and year are blanked so their sections stay hidden for this
					// info.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					// onPrepareDialog fills the info dialog only while this flag is true.
					showingTrackInfo = true;
					showDialog(DIALOG_AUDIO_TRACK_INFO);
					isDifferentHtml(item.uri); } }); }
	}
	/**
	 * The steps the track-info helpers (Audio331032$16 to $19) take on this screen:
	 * handleTrackMetadata hands a stream's status to showTrackInfo, resetTrackInfo forgets the
	 * finished lookup, scrollTrackInfoToTop opens the info at its top.
	 */
	static void handleTrackMetadata(final Audio331032 activity, final AudioItem item, final TrackMetadata metadata)
	{
		activity.showTrackInfo(item, metadata);
	}
	static void resetTrackInfo(final Audio331032 activity)
	{
		activity.infoTask = null;
		activity.infoItem = null;
	}
	static void scrollTrackInfoToTop(final Audio331032 activity)
	{
		activity.trackInfoScrollY = 0;
	}
	/**
	 * Below API 23 writing system settings needs no grant, so this returns true there.
	 */
	private boolean canWriteSettings()
	{
		boolean can = true;
		if(Build.VERSION.SDK_INT >= 23) can = Settings.System.canWrite(this);
		return can;
	}
	/**
	 * Stores the pending pair, then asks; OK opens the system write-settings screen for this
	 * package with request code 50, whose result onActivityResult handles by retrying
	 * setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(final int type, final int itemIndex)
	{
		pendingRequestCode = type;
		pendingItemIndex = itemIndex;
		String message = getString(R.string.write_settings_permission_request);
		showConfirmDialog(message,
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which)
				{
					switch(which) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);									
							// The package URI must name the app's own package for the settings
							// screen to show its switch.
							intent.setData(Uri.parse("package:com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango"));										
							startActivityForResult(intent, WRITE_SETTINGS_ACTIVITY_REQ_CODE);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingRequestCode = -1;
							pendingItemIndex = -1;
							break; } }
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog)
				{
					pendingRequestCode = -1;
					pendingItemIndex = -1;
				}
		} );
	}
	/**
	 * Request code for the write-settings screen; it differs from the 1 to 3 permission request
	 * codes.
	 */
	private static final int WRITE_SETTINGS_ACTIVITY_REQ_CODE        = 50;
	/**
	 * Registered in onStart for the RINGTONE_SET and ERROR actions of SetRingtoneService and
	 * unregistered in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if(!"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR".equals(action); }
		}
	}
	/**
	 * Reacts to the playlist manager's broadcasts; registered in onStart and unregistered in
	 * onStop, so results that arrive while the screen is stopped are not seen here.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Computed before the local playlist is replaced: false without a service, true if
				// the service has no playlist, else whether the service's playlist matches the old
				// local one.
				boolean needSetPlaylist = (audioService == null ? false : 
					audioService.getPlaylist() == null ? true :
					audioService.getPlaylist().isSameAs(playlist));
				// Saved modes are read before the new playlist is installed, so the user's choices
				// override whatever the loaded playlist carries.
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio331032_PlaylistManager.getCurrentPlaylist();				
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The service is updated before the list view so its current track index is
					// moved onto the new playlist first.
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					// Only the loaded branch saves here; the expand request already asks the
					// manager to save after expanding.
					savePlaylist();
					if(needSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0; }									
					updateProgressBar();
					// If the service is paused on this playlist the time label starts blinking
					// again.
					if(audioService != null && isPlayingThisPlaylist()) {
						if(audioService.getState() == PlaybackState.Paused) {
							if(blinker != null) {
								blinker.start(); } } }
				}
			} else if("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so the playlist is rebuilt from the resource
				// arrays.
				expandPlaylist();
			} else if("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean needSetPlaylist = (audioService == null ? false :
					audioService.getPlaylist() == null ? true :
					audioService.getPlaylist().isSameAs(playlist));
				RepeatMode repeatMode = getSavedRepeatMode();
				ShuffleMode shuffleMode = getSavedShuffleMode();
				Playlist newPlaylist = Audio331032_PlaylistManager.getCurrentPlaylist();
				if(newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					updateServicePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getSavedShuffleMode());
					updateRepeatIcon(getSavedRepeatMode());
					if(needSetPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0; } }
				// The refresh spinner stops even when no new playlist was produced.
				stopRefreshAnimation();
			} else if("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.STATUS");
				if(statusString != null) {
					// valueOf throws IllegalArgumentException if the status name is not a
					// PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch(status) {
						case ERROR_LOADING: break;
						case ERROR_SAVING: break;
						// Only expansion errors stop the refresh spinner.
						case ERROR_EXPANDING: stopRefreshAnimation(); break;
						default: ; } } }			
		}
	}
	/**
	 * Mirrors the service's broadcasts onto the controls; every action is ignored unless the
	 * service holds this screen's playlist.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			final String action = intent.getAction();
			if(!isPlayingThisPlaylist()) return;
			if("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.STATE");
				intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
				PlaybackState state = PlaybackState.valueOf(stateString);				
				switch(state) {
					// Preparing shows the pause button and resets the bar and label to the start
					// of the new track.
					case Preparing:
						if(audioService != null) setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if(progressBar != null) progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					// Stopping resets the controls; the title is blanked unless it already shows
					// the no-track text.
					case Stopped:
						if(progressBar == null) progressBar = (SeekBar) findViewById(R.id.seekbar);
						if(progressBar != null) progressBar.setProgress(0);
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if(statusText != null) {
							if(!statusText.equals(getString(R.string.no_track))) {
								setTrackTitle(""); } }
						break;
					case Playing:
						updateProgressBar();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if(blinker != null) blinker.start();
						break;
					default: ; }
				// The rows are redrawn after every state change so their play state matches the
				// service.
				final RecyclerView.Adapter adapter = playlistView.getAdapter();
				if(adapter != null) {
					adapter.notifyDataSetChanged(); }				
			}
			else if("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED".equals(action)) {
				if(progressBar != null) {
					int seekPosition = intent.getIntExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.SEEK_POSITION", 0);
					progressBar.setProgress(seekPosition);
					setCurrentTimeText(TimeFormatter.format(seekPosition)); }				
			}
			else if("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String npText = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.NOW_PLAYING_TEXT");
				if(npText == null || npText.length() == 0) {
					npText = getString(R.string.no_track); }
				else {
					if(audioService != null && 
						audioService.getState() == PlaybackState.Stopped &&
						statusText != null) {
						if(!statusText.equals(getString(R.string.no_track))) npText = ""; } }
				setTrackTitle(npText);				
			}
			else if("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED".equals(action)) {					
			}
			else if("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.ERROR_MESSAGE");
				if(errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
    }
    public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
		}		
    }
	/**
	 * Reconciles the cache service's records with the playlist in the background and returns a
	 * Boolean saying whether rows need redrawing. The activity field must be assigned before
	 * execute, because doInBackground reads it at once.
	 */
	final class CacheSyncTask extends AsyncTask
	{
        Audio331032 activity;
        @Override
        final protected Object doInBackground(final Object[] params) {
			boolean needNotify = false;
			if(activity.playlist == null || activity.cacheService == null) {
				return needNotify; }
			AudioItem currentTrackItem;
			// Both cache settings are read once per run, so changing them mid-run has no effect
			// until the next run.
			final boolean PURGE_ON_PLAYLIST_EXPAND                 = CacheSettings.isCacheEnabled();
			final boolean DOWNLOAD_ON_EXPAND                       = CacheSettings.isAutoDownloadEnabled();
			if(activity.audioService != null) {
				// When another playlist is playing, an empty item is the current item, so no row
				// matches it.
				boolean isCurrentPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
				if(isCurrentPlaylist) currentTrackItem = activity.audioService.getCurrentItem();
				else                  currentTrackItem = AudioItem.empty();
				final int size            = activity.playlist.size();
				// make sure all cached items have correct status
				for(int index = 0; index < size; index++) {
					if(isCancelled()) return needNotify;
					AudioItem item = activity.playlist.getItem(index);
					if(item == null) continue;
					final String url = item.uri;
					final boolean isPodcast = item.isSameAs(currentTrackItem);
					if(activity.cacheService.isKnown(url)) {
				 		CacheItem cacheItem = activity.cacheService.getItem(url);
                 		if(cacheItem.cached) {
                 			// A cached mark stays only if caching is enabled and the file exists;
                 			// with caching disabled every known cached mark is cleared.
                 			if(!(PURGE_ON_PLAYLIST_EXPAND && activity.isCachedFilePresent(url))) {
                 				activity.cacheService.setCached(url, false);
                 				needNotify = true; } }
                 		final CacheState state = cacheItem.state;
                 		// Queued entries start downloading when auto-download is on, but only for
                 		// cacheable items that are not live streams.
                 		if(DOWNLOAD_ON_EXPAND && state == CacheState.QUEUED) {                 			
                 			if(item.isCacheable() && !item.type.isLiveStream()) {
                 				activity.cacheService.download(item.uri, false, false); }
                 		} else {
                 			// A PLAYING or STREAMING mark on any row other than the service's
                 			// current track is reset to STOPPED.
                 			if((state == CacheState.PLAYING || state == CacheState.STREAMING)) {
                 				if(!isCurrentPlaylist || !isPodcast) {
                 					activity.cacheService.setStatus(url, CacheState.STOPPED);
									needNotify = true; } } } }
                 	// From here on only the service's current track in the current playlist is
                 	// handled, whether or not the cache knows its url.
                 	if(!isCurrentPlaylist || !isPodcast) continue;
                 	CacheState newState;
                 	// Playing while streaming maps to STREAMING, playing otherwise to PLAYING,
                 	// paused to PAUSED; any other state leaves the mark untouched.
                 	if(activity.audioService.isPlaying()) {
                 		if(activity.audioService.isStreaming()) newState = CacheState.STREAMING;
                 		else                                    newState = CacheState.PLAYING; }
                 	else if(activity.audioService.isPaused()) newState = CacheState.PAUSED;
                 	else continue;
					activity.cacheService.setStatus(url, newState);
					needNotify = true; } }
			else {
				final int size = activity.playlist.size();
				for(int index = 0; index < size; index++) {
					if(isCancelled()) return needNotify;
					final AudioItem item = activity.playlist.getItem(index);
					if(item == null) continue;
					final String url = item.uri;
					if(activity.cacheService.isKnown(url) && activity.cacheService.getItem(url).cached) {
             			if(!(PURGE_ON_PLAYLIST_EXPAND && activity.isCachedFilePresent(url))) {
             				activity.cacheService.setCached(url, false);
             				needNotify = true; } } } }
			return needNotify;
        }
        @Override
        final protected void onCancelled() { }
        @Override
        final protected void onPostExecute(final Object result) {
			boolean refresh = ((Boolean) result).booleanValue();
			if(!isCancelled() && refresh && activity.playlistView != null) {
				final RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if(adapter != null) adapter.notifyDataSetChanged(); }
        }
    }
	/**
	 * Despite the name it does not check playback: it is true whenever the service holds a
	 * playlist that isSameAs this one, even if stopped.
	 */
	private boolean isPlayingThisPlaylist()
	{
		return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
	}
	/**
	 * Needs the time view to be looked up; it stops the blinker and makes the label visible in
	 * case the blink left it hidden.
	 */
	private void stopBlinking()
	{
		if(blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE); }
	}
	/**
	 * Looks the bar up again, disables it unless the service holds this playlist, then fills max,
	 * position and both time labels, starts the one-second poll while playing, and installs a seek
	 * listener. The audioService use at the end is safe from null because of the early return.
	 */
	private void updateProgressBar()
	{
		progressBar = (SeekBar) findViewById(R.id.seekbar);
		if(progressBar == null) return;
		if(audioService == null || !isPlayingThisPlaylist()) {
			progressBar.setEnabled(false);
			return; }
		progressBar.setEnabled(true);
		if(audioService.hasTrack()) {
			progressBar.setMax(audioService.getDuration());
			// The title is fetched only when the title view was forgotten, as after onStop or
			// playTrackAt.
			if(titleView == null) setTrackTitle(audioService.getNowPlayingText());
			int position = audioService.getPosition();
			String currentTime;
			if(position != -1) {
				progressBar.setProgress(position);
				currentTime = TimeFormatter.format(position); }
			else {
				progressBar.setProgress(0);
				currentTime = "0:00"; }
			setCurrentTimeText(currentTime);
			final int duration = audioService.getDuration();
			String totalTime;
			// A duration of -1 shows 0:00 as total time.
			if(duration != -1) totalTime = TimeFormatter.format(duration);
			else               totalTime = "0:00";
			setTotalTimeText(totalTime);
			if(audioService.isPlaying()) progressBar.postDelayed(progressUpdater, 1000); }
		else {
			progressBar.setProgress(0); }
		progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onStartTrackingTouch(SeekBar seekbar) { }
			@Override
			public final void onStopTrackingTouch(SeekBar seekbar) { }
			@Override
			public final void onProgressChanged(SeekBar seekbar, int progress, boolean fromUser) {
				if(fromUser && audioService != null) {
					// A user drag seeks the service only when it plays this playlist; otherwise
					// only the label follows the thumb.
					if(isPlayingThisPlaylist()) audioService.seekTo(progress);
					setCurrentTimeText(TimeFormatter.format(progress));
				} } });
		updatePlayPauseButtons(audioService.isPlaying());		
	}
	/**
	 * Saves the first fully visible row, or 0 when none, plus the playlist's state name and
	 * current index in the activity's own preferences; refreshPlaylistView scrolls back to
	 * listIndex.
	 */
	private void savePlaybackState()
	{
		if(layoutManager != null) {
			int layoutIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(layoutIndex == RecyclerView.NO_POSITION) layoutIndex = 0;
			final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null ) {
					editor.putInt("listIndex", layoutIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex()); }
					editor.commit(); } } }
	}
	/**
	 * The playlist is handed to the manager through its static current playlist before the SAVE
	 * intent starts, so the manager has it when the intent runs.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.action.SAVE", null, this,
			Audio331032_PlaylistManager.class);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331032_playlist.json");
		Audio331032_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}
	/**
	 * With a service playlist that differs from the local one, nothing changes unless the service
	 * playlist isSameAs the new one. The new playlist's index then follows the service: its own
	 * index if that slot holds the service's current item, else the item's position by identity,
	 * then by uri. Example: index -1 and the current item at row 2 of the new list give index 2.
	 * The service state is copied and the new playlist installed.
	 */
	private void updateServicePlaylist(final Playlist newPlaylist)
	{
		if(audioService == null || newPlaylist == null) return;
		Playlist servicePlaylist = audioService.getPlaylist();
		if(servicePlaylist != null) {
			Playlist.prepare();
			if(!servicePlaylist.isEqualTo(playlist)) {
				if(!servicePlaylist.isSameAs(newPlaylist)) return;
				int index = servicePlaylist.getCurrentIndex();
				if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
					AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null) {
						index = newPlaylist.indexOf(currentItem);
						if(index == -1) index = newPlaylist.indexOfUri(currentItem.uri); }
					else {
						index = -1; } }
				if(newPlaylist.isValidIndex(index)) newPlaylist.setCurrentIndex(index); }
			newPlaylist.playbackState = audioService.getState(); }
		audioService.setPlaylist(newPlaylist);
		audioService.startPosition = 0;
	}
	@Override
	public void onItemClick(final int position)
	{
		// Negative positions, such as a row no longer attached, are ignored.
		if(position < 0) return;
		playTrackAt(position);
		getEventName();
		getActivityTitleForAnalytics(); 
	}
	/**
	 * Builds a playlist from the asset path with the saved modes, publishes it as the manager's
	 * current playlist, then asks the manager to expand it from the resource arrays and save it;
	 * the answer arrives as PLAYLIST_EXPANDED or ERROR, and the refresh spinner runs until then.
	 */
	private void expandPlaylist()
	{
		final Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.action.EXPAND", null, getApplicationContext(),
			Audio331032_PlaylistManager.class);
		PlaylistExpander expander = new PlaylistExpander(this);
		expander.path = "Audio331032/playlist_810944_633959_331032";
		expander.expandMode = ExpandMode.AUTOMATIC;
		ShuffleMode shuffleMode = getSavedShuffleMode();
		RepeatMode repeatMode = getSavedRepeatMode();
		expander.shuffleMode = shuffleMode;
		expander.repeatMode = repeatMode;
		expander.className = this.getClass().getName();
		Playlist newPlaylist = expander.build();
		Audio331032_PlaylistManager.setCurrentPlaylist(newPlaylist);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio331032_track_files);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio331032_track_titles);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio331032_track_descriptions);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio331032_track_types);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331032_playlist.json");
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		startRefreshAnimation(); 
	}
	/**
	 * The adapter is built once and afterwards only given the new playlist, then the list scrolls
	 * to the saved row. On the first load with a service, track 0 starts when the service is
	 * stopped, or when it is paused on another playlist, because && binds tighter than ||.
	 */
	private void refreshPlaylistView()
	{
		if(playlistView == null) return;
		if(playlistView.getAdapter() == null) {
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio331032)); }
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if(adapter != null) {
				adapter.setPlaylist(playlist); } }
		final SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null) {
				layoutManager.scrollToPosition(index); } }
		if(firstLoad && playlist != null && audioService != null) {
			final boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
			if(audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
				playTrackAt(0); }
			firstLoad = false; }
	}
	/**
	 * -1 means take the toolbar theme's text color; if the theme attribute is missing,
	 * activeIconColor keeps its old value. The inactive color is derived from the active one when
	 * the theme exists and equals it otherwise. Buttons and labels get the active tint and both
	 * mode indicators the inactive one until their update methods run.
	 */
	private void setToolbarIconColor(int primaryColor)
	{
		if(primaryColor == -1) {
			int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if(attrId != 0) {
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.getThemedContext(this, attrId));
				activeIconColor = primaryColor; } }
		else {
			activeIconColor = primaryColor; }
		inactiveIconColor = activeIconColor;
		int attrId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if(attrId != 0) {
			inactiveIconColor = ThemeUtils.getInactiveColor(ThemeUtils.getThemedContext(this, attrId), activeIconColor); }
		ImageView playView = (ImageView) findViewById(R.id.play);
		if(playView != null) playView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if(pauseView != null) pauseView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		TextView trackTitleView = (TextView) findViewById(R.id.track_title);
		if(trackTitleView != null) trackTitleView.setTextColor(activeIconColor);
		TextView timeCurrentView = (TextView) findViewById(R.id.time_current);
		if(timeCurrentView != null) timeCurrentView.setTextColor(activeIconColor);
		ImageView prevView = (ImageView) findViewById(R.id.prev);
		if(prevView != null) prevView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView nextView = (ImageView) findViewById(R.id.next);
		if(nextView != null) nextView.setColorFilter(activeIconColor, PorterDuff.Mode.SRC_IN);
		ImageView shuffleView = (ImageView) findViewById(R.id.indicator_shuffle);
		if(shuffleView != null) shuffleView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		ImageView repeatView = (ImageView) findViewById(R.id.indicator_repeat);
		if(repeatView != null) repeatView.setColorFilter(inactiveIconColor, PorterDuff.Mode.SRC_IN);
		TextView timeTotalView = (TextView) findViewById(R.id.time_total);
		if(timeTotalView != null) timeTotalView.setTextColor(activeIconColor);
	}
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}
	@Override
	protected boolean isToolbarEnabled() { return true; }
	@Override
	protected boolean isDetailActivity() { return false; }
	@Override
	protected boolean isParentReachable()
	{
		return parentChecker.isReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}
	@Override
	protected boolean getHandleCustomWindowColor() { return false; }
	@Override
	protected void onUserLeaveHint() { }
	/**
	 * If the refresh menu item does not exist yet, the request is remembered and
	 * onCreateOptionsMenu starts the spinner when it creates the item.
	 */
	private void startRefreshAnimation()
	{
		if(refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false; }
		else startProgressWhenReady = true;
	}
	/**
	 * Also drops a remembered start so a later menu creation does not spin.
	 */
	private void stopRefreshAnimation()
	{
		if(refreshMenuItem != null) MenuItemCompat.collapseActionView(refreshMenuItem);
		startProgressWhenReady = false;
	}
	/**
	 * Dialog ids for showDialog; onCreateDialog builds and onPrepareDialog fills each one.
	 */
	private static final int DIALOG_AUDIO_TRACK_INFO  = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	private   boolean startProgressWhenReady;
	private   boolean needRefreshAction;  
	/**
	 * True only after a fresh create; cleared by whichever of refreshPlaylistView or
	 * onServiceConnected first has both a playlist and a service and makes the autoplay choice.
	 */
	private   boolean firstLoad;
	/**
	 * Set when the activity is recreated for a configuration change and cleared in onPause.
	 */
	private   boolean configChanging;
	boolean showingTrackInfo;
	/**
	 * Inflates the controls, wires the buttons and list, restores saved dialog and refresh state,
	 * then picks a playlist source. When the manager is idle, an expandable playlist is requested
	 * from the manager and a fixed one is built at once from the resource arrays; while the
	 * manager is busy, only the refresh state is set up.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio331032_activity_title);
		View musicControlsStub = findViewById(R.id.music_controls);
		if(musicControlsStub != null) {
			ViewStub stub = (ViewStub) musicControlsStub;
			stub.setLayoutResource(R.layout.music_controls);
			// With NO_ID as inflated id, the inflated view keeps the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			View controlsView = stub.inflate();
			if(controlsView == null) stub.setVisibility(View.GONE);
		}
		ImageButton prevButton, nextButton, repeatButton, shuffleButton;
		if(playButton == null) playButton = (ImageButton) findViewById(R.id.play);
		if(playButton != null) playButton.setOnClickListener(this);			
		if(pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
		if(pauseButton != null) pauseButton.setOnClickListener(this);
		prevButton = (ImageButton) findViewById(R.id.prev);
		if(prevButton != null) prevButton.setOnClickListener(this);
		nextButton = (ImageButton) findViewById(R.id.next);
		if(nextButton != null) nextButton.setOnClickListener(this);
		shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if(shuffleButton != null) shuffleButton.setOnClickListener(this);
		repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if(repeatButton != null) repeatButton.setOnClickListener(this);
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);
		if(appIconId == -1) appIconId = AppInfo.getAppId(this);
		boolean gettingTrackInfo = false;
		if(savedInstanceState == null) {
			firstLoad = true; }
		else {
      		firstLoad                  = false;
      		showingTrackInfo                = savedInstanceState.getBoolean("ShowingTrackInfo");
      		// An info fetch counts as in progress when the dialog was showing or a pending item
      		// was saved.
      		gettingTrackInfo           = showingTrackInfo;
      		lastErrorHtml              = savedInstanceState.getString("LastBad7Html");
      		infoItem             = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      		if(infoItem != null) gettingTrackInfo = true;
      		trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      		statusText                 = savedInstanceState.getString("StatusText");
      		if(statusText != null) setTrackTitle(statusText);
      		startProgressWhenReady         = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      		needRefreshAction              = savedInstanceState.getBoolean("NeedRefreshAction");
      		playlistExpandable         = savedInstanceState.getBoolean("PlaylistIsExpandable"); }
      	if(!Audio331032_PlaylistManager.isLoading(this)) {
    		playlistExpandable = Playlist.isExpandable(this, R.array.Audio331032_track_types,
    			R.array.Audio331032_track_files);
    		if(playlistExpandable) {
    			needRefreshAction = true;
    			// Normally the saved playlist may be up to 86400000 ms, one day, old; while track
    			// info is involved a max age of 0 is passed instead.
    			requestPlaylistLoad(!showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L); }
    		else {
	 			PlaylistExpander expander = new PlaylistExpander(this);
    			expander.path = "Audio331032/playlist_810944_633959_331032";
    			expander = expander.withResources(this,
    				R.array.Audio331032_track_files,
    				R.array.Audio331032_track_titles,
    				R.array.Audio331032_track_descriptions,
    				R.array.Audio331032_track_types);
    			expander.expandMode = ExpandMode.AUTOMATIC;
    			ShuffleMode shuffleMode = getSavedShuffleMode();
    			RepeatMode repeatMode = getSavedRepeatMode();
    			expander.shuffleMode = shuffleMode;
    			expander.repeatMode = repeatMode;
    			expander.className = this.getClass().getName();
    			playlist = expander.build();
   				refreshPlaylistView(); } }
		else {
      		if(savedInstanceState == null) {
      			playlistExpandable = Playlist.isExpandable(this, R.array.Audio331032_track_types,
        			R.array.Audio331032_track_files);
      			needRefreshAction = playlistExpandable; }
			if(Audio331032_PlaylistManager.isExpanding(this)) startRefreshAnimation(); }
    	// Volume keys adjust the music stream on this screen.
    	setVolumeControlStream(AudioManager.STREAM_MUSIC);
    	LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, contentAdLayout);
       	Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if(display != null) {
       		displayRotation = display.getRotation(); }
        setToolbarIconColor(-1);
	}
	/**
	 * The share item survives only when shareMenuVisible is set, and the refresh item only when
	 * the playlist can be refreshed; a spinner requested before the menu existed starts here.
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		MenuItem shareItem;
		if(shareMenuVisible) {
    		shareItem = menu.findItem(R.id.share);
			if(shareItem != null) {
        		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        		if(shareItem != null) {
            		shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            		shareItem.setIcon(R.drawable.ic_share_black_24dp); } } }
		else {
			menu.removeItem(R.id.share); }
		if(needRefreshAction) {
			final MenuItem refreshItem = menu.findItem(R.id.refresh);
			refreshMenuItem = refreshItem;
			if(startProgressWhenReady) startRefreshAnimation(); }
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh); }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}
	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}
	/**
	 * The info dialog's view is kept in trackInfoView for onPrepareDialog and onSaveInstanceState;
	 * closing it by OK or cancel clears showingTrackInfo. Cancelling the progress dialog cancels
	 * the running fetch and forgets the pending item.
	 */
	@Override
    protected Dialog onCreateDialog(final int id) {
        Dialog dialog = null;
        switch(id) {
      		case DIALOG_AUDIO_TRACK_INFO:   
        		final LayoutInflater inflater = LayoutInflater.from(this);
        		trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
        		dialog = new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
        			.setView(trackInfoView)
        			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        				@Override public void onClick(DialogInterface dialog, int which) { showingTrackInfo = false; } })
        			.setOnCancelListener(new DialogInterface.OnCancelListener() {
        				@Override public void onCancel(final DialogInterface dialog) { showingTrackInfo = false; } })
        			.create();
           		break;
      		case DIALOG_GETTING_TRACK_INFO:
      			final ProgressDialog progressDialog = new ProgressDialog(this);
      			progressDialog.setMessage(getString(R.string.getting_track_info));
      			progressDialog.setIndeterminate(true);
      			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
      				@Override public void onCancel(final DialogInterface dialog) {
      					if(infoTask != null) {
      						infoTask.cancel(true);
      						infoTask = null;
      						infoItem = null;
      						removeDialog(DIALOG_GETTING_TRACK_INFO); } } });
      			dialog = progressDialog; break;
        	default: dialog = super.onCreateDialog(id); }
        return dialog;
    }		
	/**
	 * Shows the title or the no-title string, then for artist, album, year, stream status and
	 * description hides heading, divider and text when the string is null or empty and shows them
	 * otherwise.
	 */
	@Override
    protected void onPrepareDialog(final int id, final Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch(id) {
        	case DIALOG_AUDIO_TRACK_INFO:
 				if(!showingTrackInfo) break;
				if(trackInfoView != null) {
    				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
    				if(tv != null) {
						if(trackInfoTitle == null || trackInfoTitle.length() <= 0)
    						tv.setText(getString(R.string.track_has_no_title));
    					else
    						tv.setText(trackInfoTitle); }
    				View heading = trackInfoView.findViewById(R.id.artist_heading);
    				View line = trackInfoView.findViewById(R.id.artist_line);
    				tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
    				if(trackInfoArtist == null || trackInfoArtist.length() <= 0) {
    					if(heading != null) heading.setVisibility(View.GONE);
    					if(line != null) line.setVisibility(View.GONE);
    					if(tv != null) tv.setVisibility(View.GONE); }
    				else {
    					if(heading != null) heading.setVisibility(View.VISIBLE);
    					if(line != null) line.setVisibility(View.VISIBLE);
    					if(tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE); } }
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
    				if(trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
    					if(heading != null) heading.setVisibility(View.GONE);
    					if(line != null) line.setVisibility(View.GONE);
    					if(tv != null) tv.setVisibility(View.GONE); }
    				else {
    					if(heading != null) heading.setVisibility(View.VISIBLE);
    					if(line != null) line.setVisibility(View.VISIBLE);
    					if(tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE); } }
    				heading = trackInfoView.findViewById(R.id.year_heading);
    				line = trackInfoView.findViewById(R.id.year_line);
    				tv = (TextView) trackInfoView.findViewById(R.id.year_text);
    				if(trackInfoYear == null || trackInfoYear.length() <= 0) {
    					if(heading != null) heading.setVisibility(View.GONE);
    					if(line != null) line.setVisibility(View.GONE);
    					if(tv != null) tv.setVisibility(View.GONE); }
    				else {
    					if(heading != null) heading.setVisibility(View.VISIBLE);
    					if(line != null) line.setVisibility(View.VISIBLE);
    					if(tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE); } }
    				heading = trackInfoView.findViewById(R.id.shoutcast_heading);
    				line = trackInfoView.findViewById(R.id.shoutcast_line);
    				tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
    				if(trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
    					if(heading != null) heading.setVisibility(View.GONE);
    					if(line != null) line.setVisibility(View.GONE);
    					if(tv != null) tv.setVisibility(View.GONE); }
    				else {
    					if(heading != null) heading.setVisibility(View.VISIBLE);
    					if(line != null) line.setVisibility(View.VISIBLE);
    					if(tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE); } }
    				heading = trackInfoView.findViewById(R.id.description_heading);
    				line = trackInfoView.findViewById(R.id.description_line);
    				tv = (TextView) trackInfoView.findViewById(R.id.description_text);
    				if(trackInfoDescription == null || trackInfoDescription.length() <= 0) {
    					if(heading != null) heading.setVisibility(View.GONE);
    					if(line != null) line.setVisibility(View.GONE);
    					if(tv != null) tv.setVisibility(View.GONE); }
    				else {
    					if(heading != null) heading.setVisibility(View.VISIBLE);
    					if(line != null) line.setVisibility(View.VISIBLE);
    					if(tv != null) {
    						tv.setText(trackInfoDescription);
    						tv.setVisibility(View.VISIBLE);
    						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
    						if(scrollView != null) {
    							// The scroll is posted so it runs after the dialog has laid out
    							// its text.
    							scrollView.post(new Runnable() { @Override public void run() {
    								scrollView.scrollTo(0, trackInfoScrollY); } });
        					} } }
        		} break;
        	case DIALOG_GETTING_TRACK_INFO:
        	    // With no pending item, for example after recreation when no fetch was running,
        	    // the progress dialog is removed and the failure is told in a posted runnable
        	    // instead of during this prepare call.
        	    final AudioItem item = infoItem;
        		if(item == null) {
        			if(handler != null) {
        				handler.post(new Audio331032$19(this)); }
        			break; } 
        		// For live streams the stream's metadata is downloaded only when the uri differs
        		// from lastErrorHtml; otherwise the dialog opens with empty metadata.
        		if(item.type.isLiveStream()) {
        			if(isDifferentHtml(item.uri)) {
        				infoItem = item;
        				Downloader downloader = new Downloader(new Audio331032$16(this, item));
        				infoTask = downloader;
        				downloader.execute(new String[] { item.uri }); }
        			else
        				showTrackInfo(item, TrackMetadata.empty()); }
        		else {        		
        			Audio331032$17 taskCallback = new Audio331032$17(this, item);
        			if(item.isAsset()) {
        				AssetInfoTask assetInfoTask = new AssetInfoTask(taskCallback);
        				infoTask = assetInfoTask;        			
        				try {
        					String url = item.uri;
                			String folder = (playlist != null) ? playlist.folder : null;
                			// Local files are opened from assets under the playlist folder when
                			// one is set, for example folder "a" and url "b.mp3" give "a/b.mp3".
                			// An IOException drops the pending fetch and shows the item's own
                			// title and description.
                			if(folder != null && !"".equals(folder)) url = folder + "/" + url;
        					AssetFileDescriptor afd = getAssets().openFd(url);
        					assetInfoTask.execute(new AssetFileDescriptor[] { afd } ); }
        				catch(IOException e) {
        					e.printStackTrace();
        					infoTask = null;
        					infoItem = null;
        					if(handler != null) {
        						handler.post(new Audio331032$18(this, item)); } } }
        			else {
        				// Items that are neither live streams nor assets have their info fetched
        				// remotely from the item's uri.
        				RemoteInfoTask infoTask_ = new RemoteInfoTask(taskCallback);
        				infoTask = infoTask_;
        				infoTask_.execute(new String[] { item.uri });	} }
       			break; } 
     }	
	/**
	 * Only the write-settings screen is handled: if writing is now allowed and a request is
	 * pending, the ringtone flow resumes at its storage-permission step; otherwise the pending
	 * pair is cleared.
	 */
	@Override
	protected void onActivityResult(final int requestCode, final int resultCode, final Intent data)
    {    	
 	   switch(requestCode) {
	 	   case WRITE_SETTINGS_ACTIVITY_REQ_CODE: 
	 		   boolean granted = canWriteSettings();
	 		   if(granted) {
	 			   if(pendingRequestCode != -1) {
	 				   if(pendingItemIndex != -1) {
	 					   setRingtoneWithPermission(pendingRequestCode, pendingItemIndex); } } }
	 		   else {
	 			   pendingRequestCode = -1;
	 			   pendingItemIndex = -1; }
	 		   break;
	   }
	   super.onActivityResult(requestCode, resultCode, data);
    }
	@Override
	public void onBackPressed()
	{
		super.onBackPressed(); 
	}
	/**
	 * Context items use the playlist position as their item id, as onCreateItemContextMenu adds them,
	 * and the group id picks the action. Without a bound cache service, downloads and deletes are
	 * sent as intents to AudioCacheService.
	 */
	@Override
	public boolean onContextItemSelected(final MenuItem item)
	{
		// The item id is the playlist row; -1 means the item was not added by this screen.
		final int index = item.getItemId();
		if(index == -1) return super.onContextItemSelected(item);
		AudioItem audioItem;
		Intent intent;
		boolean playing;
		switch(item.getGroupId()) {
			case ContextMenuItemGroupId.TRACK_INFO:
				if(playlist == null) break;
				audioItem = playlist.getItem(index);
				if(audioItem == null) break;
				audioItem.type.isLiveStream();
				// Setting infoItem before showDialog makes onPrepareDialog start the fetch for
				// this row.
				infoItem = audioItem;
        		showDialog(DIALOG_GETTING_TRACK_INFO); break;
			case ContextMenuItemGroupId.SET_RINGTONE:
				// The literals 1, 2 and 3 are the ringtone request codes used by
				// setRingtoneWithPermission and onRequestPermissionsResult; write-settings access
				// is secured first when missing.
				if(ringtoneEnabled) {
					if(canWriteSettings()) setRingtoneWithPermission(1, index);
					else requestWriteSettingsPermission(1, index); }
				break;
			case ContextMenuItemGroupId.SET_NOTIFICATION_SOUND:
				if(notificationEnabled) {
					if(canWriteSettings()) setRingtoneWithPermission(2, index);
					else requestWriteSettingsPermission(2, index); }
				break;
			case ContextMenuItemGroupId.SET_ALARM_SOUND:
				if(alarmEnabled) {
					if(canWriteSettings()) setRingtoneWithPermission(3, index);
					else requestWriteSettingsPermission(3, index); }
				break;
			case ContextMenuItemGroupId.SHARE:
				if(shareEnabled) {
					Intent shareIntent = null;
					int errorResourceId = 0;
					AudioItem item1 = null;
					if(playlist != null) {
						item1 = playlist.getItem(index);
						if(item1 != null) {
							String sharedText = buildListeningText(item1);
							if(sharedText.length() == 0) {
								sharedText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId)); }
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT,	sharedText); }
						else {
							errorResourceId = R.string.error_could_not_get_selected_item; } }
					else {
						errorResourceId = R.string.error_no_playlist; }
					if(shareIntent != null) startActivity(shareIntent);
					else {
						if(errorResourceId != 0) Toast.makeText(this, errorResourceId, Toast.LENGTH_LONG).show(); } }
				break;
			case ContextMenuItemGroupId.DOWNLOAD_AND_PLAY:
				if(playlist == null) break;
				audioItem = playlist.getItem(index);
				if(audioItem == null) break;
				if(!audioItem.isCacheable()) break;
				if(audioItem.type.isLiveStream()) break;
				if(cacheService != null) {
					// The two trailing flags differ only in the last one, true here and false for
					// a plain download; without a bound cache the same request goes as an intent
					// with AUTOPLAY.
					cacheService.download(audioItem.uri, false, true); }
				else {
					intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", true);
					startService(intent); }
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case ContextMenuItemGroupId.DOWNLOAD:
				if(playlist == null) break;
				audioItem = playlist.getItem(index);
				if(audioItem == null) break;
				if(!audioItem.isCacheable()) break;
				if(audioItem.type.isLiveStream()) break;
				if(cacheService != null) {
					cacheService.download(audioItem.uri, false, false); }
				else {
					intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.AUTOPLAY", false);
					startService(intent); }
				break;
			case ContextMenuItemGroupId.DOWNLOAD_CANCEL:
				if(playlist == null) break;
				if(cacheService == null) break;
				audioItem = playlist.getItem(index);
				if(audioItem == null) break;
				cacheService.cancelDownload(audioItem.uri);
				break;
			case ContextMenuItemGroupId.PLAY:
			case ContextMenuItemGroupId.RESUME:
				playTrackAt(index);
				getEventName();
				getActivityTitleForAnalytics();
				break;
			case ContextMenuItemGroupId.PAUSE:
				// Pause and stop act only when the row is the current track of the playlist held
				// by the service.
				playing = audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if(!playing) break;
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			case ContextMenuItemGroupId.STOP:
				playing = audioService != null && playlist != null &&
					playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
				if(!playing) break;
				audioService.startPosition = 0;
				audioService.setAutoPlay(false);
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
				break;
			case ContextMenuItemGroupId.REWIND:
				if(audioService == null || playlist == null) break;
				boolean needNotify = false;
				// Rewinding the current track seeks the service to 0 and resets the cached
				// progress; other rows only have their cached progress reset, which needs a bound
				// cache.
				if(playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if(cacheService != null)
						cacheService.setProgress(playlist.getUri(index), 0);
					needNotify = true; }				
				else if(cacheService != null) {
					cacheService.setProgress(playlist.getUri(index), 0);
					needNotify = true; }
				if(needNotify) {
					final RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged(); }
				break;
			case ContextMenuItemGroupId.DELETE:
				if(playlist == null) break;
				audioItem = playlist.getItem(index);
				if(audioItem == null) break;
				if(cacheService != null) {
					cacheService.deleteCachedFile(audioItem.uri); }
				else {					
					intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);					
					intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.FROM_URI", audioItem.uri);
					startService(intent); }
				break;
			default:
				return super.onContextItemSelected(item); }
        return true;
	}
	/**
	 * Cancels a pending info fetch, drops the service reference and stops the blinker.
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if(infoTask != null) { infoTask.cancel(true); infoTask = null; }
		infoItem = null;
		audioService = null;
		if (blinker != null) {
			blinker.stop();
		}
	}
	/**
	 * Refresh saves the list position before expanding so the list returns to the same row.
	 * Shuffle items leave handled false, so the superclass also receives them after the mode is
	 * set; repeat items fall through to the superclass only without a playlist.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item)
	{
		ShuffleMode shuffleMode = null;
        boolean handled = true;
        String message = null;
		int id = item.getItemId();
        switch(id) {
			case R.id.refresh:
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics(); 
				break;
			case R.id.share:
				String shareText = "";
				// With a loaded track, the text is the listening_to string around the now-playing
				// title unless that title is the no-track text, followed by a space and the uri
				// for remote items.
				if(audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if(trackTitle != null && trackTitle.length() > 0) {
						if(!trackTitle.equals(getString(R.string.no_track))) {
							shareText = getString(R.string.listening_to, trackTitle); } }
					AudioItem item1 = audioService.getCurrentItem();
					if(item1 != null) {
						if(item1.isRemote()) {
							if(shareText.length() > 0) shareText += " ";
							shareText += item1.uri; } } }
				else if(playlist != null && playlist.getCurrentIndex() != -1) {
					AudioItem item1 = playlist.getCurrentItem();
					shareText = buildListeningText(item1); }
				// Empty text falls back to listening to the app's name.
				if(shareText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appIconId)); }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT,	shareText);
        		startActivity(intent);
				break;
			case R.id.stop:
				if(audioService != null) {
					String stopAction = audioService.getStopAction();
					final Intent stopIntent = new Intent(stopAction, null, this, audioService.getClass());
					startService(stopIntent); }
				break;
			case R.id.shuffle_mode_on:
				message = null;
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, message);
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				message = null;
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, message);
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if(playlist != null) {
					RepeatMode mode = RepeatMode.OFF;
					message = null;
					setRepeatMode(mode, message); }
				else handled = false;
				break;
			case R.id.repeat_mode_single:
				if(playlist != null) {
					RepeatMode mode = RepeatMode.ONE_TRACK;
					message = null;
					setRepeatMode(mode, message); }
				else handled = false;
				break;
			case R.id.repeat_mode_all:
				if(playlist != null) {
					RepeatMode mode = RepeatMode.ALL_TRACKS;
					message = null;
					setRepeatMode(mode, message); }
				else handled = false;
				break;
            case R.id.goto_current_track:
              Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
              break;
            default: handled = false; break;
        }
        if(!handled) {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
	}    
	/**
	 * Checks the submenu entries that match the saved shuffle and repeat modes; any repeat mode
	 * other than ONE_TRACK or ALL_TRACKS checks the off entry.
	 */
	@Override
	public boolean onPrepareOptionsMenu(final Menu menu)
	{
		final MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if(shuffleItem != null) {
        	final SubMenu subMenu = shuffleItem.getSubMenu();
        	if(subMenu != null) {
				final ShuffleMode savedShuffleMode = getSavedShuffleMode(); 
				int itemId = (savedShuffleMode == ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
        		final MenuItem item = subMenu.findItem(itemId);
                if(item != null) item.setChecked(true); } }
		final MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if(repeatItem != null) {
        	final SubMenu subMenu = repeatItem.getSubMenu();
        	if(subMenu != null) {
				final RepeatMode savedRepeatMode = getSavedRepeatMode();
				int itemId = R.id.repeat_mode_off;
				switch(savedRepeatMode) {
					case ONE_TRACK: itemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: itemId = R.id.repeat_mode_all; break;
					default: break; }
				final MenuItem item = subMenu.findItem(itemId);
                if(item != null) item.setChecked(true);	} }
		return super.onPrepareOptionsMenu(menu);
	}
	/**
	 * These equal the 1 to 3 type codes, since setRingtoneWithPermission requests with its type as
	 * request code.
	 */
	private static final int REQUEST_CODE_ASK_PERMISSION__WRITE_FILE_FOR_RINGTONE          = 1;
	private static final int REQUEST_CODE_ASK_PERMISSION__WRITE_FILE_FOR_NOTIFICATION_SOUND = 2;
	private static final int REQUEST_CODE_ASK_PERMISSION__WRITE_FILE_FOR_ALARM_SOUND        = 3;
	/**
	 * A grant starts the ringtone service for the stored row; a denial starts nothing, and the
	 * pending pair is cleared after any result.
	 */
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String[] permissions,
		final int[] grantResults)
	{
		switch(requestCode) {
			case REQUEST_CODE_ASK_PERMISSION__WRITE_FILE_FOR_RINGTONE: {
				if(grantResults.length > 0 && grantResults[0] == 
					PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_RINGTONE); }
				break; }
			case REQUEST_CODE_ASK_PERMISSION__WRITE_FILE_FOR_NOTIFICATION_SOUND: {
				if(grantResults.length > 0 && grantResults[0] == 
					PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION); }					
				break; }
			case REQUEST_CODE_ASK_PERMISSION__WRITE_FILE_FOR_ALARM_SOUND: {
				if(grantResults.length > 0 && grantResults[0] == 
					PackageManager.PERMISSION_GRANTED) {
					startSetRingtoneService(pendingItemIndex, RingtoneManager.TYPE_ALARM); }					
				break; }
			default: super.onRequestPermissionsResult(requestCode, permissions, grantResults); }
		pendingRequestCode = -1;
		pendingItemIndex = -1;
	}
	/**
	 * Saves list position and playback state whenever the screen leaves the foreground.
	 */
	@Override
	protected void onPause()
	{
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}
	/**
	 * For expandable playlists, an EXPANDED status triggers a new expansion and a SAVED status a
	 * load with a one-day max age.
	 */
	@Override
	protected void onRestart() { 
		super.onRestart();
		if(playlistExpandable) {
			AdManager.refresh();
			PlaylistStatus playlistStatus = Audio331032_PlaylistManager.readStatus(this);
			if(playlistStatus == PlaylistStatus.EXPANDED) expandPlaylist();
			else if(playlistStatus == PlaylistStatus.SAVED) requestPlaylistLoad(86400000L); } }
	@Override
	protected void onRestoreInstanceState(final Bundle savedInstanceState)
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
	/**
	 * The dialog's scroll offset is read from its live scroll view only while it shows; otherwise
	 * the last stored value is not written.
	 */
	@Override
	public void onSaveInstanceState(final Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if(infoItem != null) 
			outState.putParcelable("GettingTrackInfo", infoItem);
      	outState.putString("LastBad7Html", lastErrorHtml);
      	outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
      	if(showingTrackInfo && trackInfoView != null) {
      		View v = trackInfoView.findViewById(R.id.scrollview);
      		if(v != null) {
				trackInfoScrollY = v.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY); } }
      	outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}
	/**
	 * Binds AudioService with its START action and player type 0, registers each receiver once,
	 * then updates the progress bar, which stays disabled until the service connects.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if(!serviceBound && !bindPending) { 
			bindPending = true;
			Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE); }
		if(audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				registerReceiver(audioServiceReceiver, intentFilter); }
		if(setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();    		
			if(setRingtoneReceiver != null)
				registerReceiver(setRingtoneReceiver, intentFilter); }
    	if(playlistManagerReceiver == null) {
      		IntentFilter intentFilter = new IntentFilter("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.PLAYLIST_LOADED");
      		intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      		intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.PLAYLIST_SAVED");
      		intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      		intentFilter.addAction("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.broadcast.ERROR");
      		intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();    		
      		if(playlistManagerReceiver != null)
      			registerReceiver(playlistManagerReceiver, intentFilter); }
		updateProgressBar(); 
	}
	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds, unregisters all three receivers and forgets cached views so they are
	 * looked up again on return.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		if(playlistExpandable && !Audio331032_PlaylistManager.isSavingOrExpanding(this)) savePlaylist();
		if(cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null; }
		if(serviceBound) {
			unbindService(audioConnection);
			serviceBound = false;
			bindPending = false; }
		if(audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null; }
		if(setRingtoneReceiver != null) {
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null; }
		if(playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null; }
		titleView = null;
		progressBar = null;
		stopRefreshAnimation();
	}	
	/**
	 * A primary900 of -1 leaves the control bar color unchanged; primaryDark goes to
	 * setToolbarIconColor, where -1 means use the theme color.
	 */
	@Override protected void onToolbarSwatchReady(final int primary900, final int primaryDark) {
		if(primary900 != -1) {
			toolbarColor = primary900;
			LinearLayout musicControlsLayout = 
				(LinearLayout) findViewById(R.id.music_controls);
			if(musicControlsLayout != null)
				musicControlsLayout.setBackgroundColor(toolbarColor); }
		setToolbarIconColor(primaryDark);
	}
	/**
	 * On connect the bar and blink state are refreshed. An empty service receives this playlist; a
	 * matching service playlist replaces the local one so both share one object. The first-load
	 * autoplay rule and icon refresh follow.
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {
		@Override 
		public final void onServiceConnected(final ComponentName name, final IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			updateProgressBar();
			if(audioService.getState() == PlaybackState.Paused) {
				if(blinker != null) blinker.start(); }			
			if(playlist != null && audioService != null) {
				Playlist servicePlaylist = audioService.getPlaylist();
				if(servicePlaylist == null || servicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setAutoPlay(false); }
				else if(playlist.isSameAs(servicePlaylist)) {
					// Sharing the service's instance lets index changes made by the service show
					// in the list without copying.
					playlist = servicePlaylist;									
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);
					PlaylistAdapter adapter = 
						(PlaylistAdapter) playlistView.getAdapter();
					if(adapter != null) adapter.setPlaylist(servicePlaylist); }
				if(firstLoad) {
					if(audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
						playTrackAt(0); }
					firstLoad = false; } }
			updateShuffleIcon(getSavedShuffleMode());
			updateRepeatIcon(getSavedRepeatMode());
		}
		@Override public final void onServiceDisconnected(final ComponentName name) {
			serviceBound = false;
		}
	};
	/**
	 * The index is set on the local playlist, but the item comes from the adapter; with no
	 * adapter, no item or no service nothing plays. The same play intent is used to bind when the
	 * service is not bound yet.
	 */
	private void playTrackAt(final int index)
	{
		if(playlist != null) playlist.setCurrentIndex(index);
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		final AudioItem item = (adapter != null) ? (AudioItem) adapter.getItem(index) : null;
		if(item == null || audioService == null) return;
		audioService.setPlaylist(this.playlist);
		audioService.startPosition = 0;
		audioService.setAutoPlay(false);
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", index);
		startService(intent);
		// Forgetting the title view makes the next updateProgressBar fetch the new track's title.
		titleView = null; 
		if(!serviceBound) {
			bindPending = true;
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE); }
		else {
			updateProgressBar(); }
	}
	@Override public void onClick(final View v)
	{
		if(v == null) return;
		int id = v.getId();
		String message = null;
		if(id == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(this.playlist); 
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this,
					audioService.getClass());
				// Without a playlist the play intent asks for track 0.
				int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.extra.PLAYER_TYPE", 0);
				startService(intent);
				getEventName();
				getActivityTitleForAnalytics(); }
		}
		else if(id == R.id.pause) {
			if(audioService != null) {
				Intent intent = new Intent(audioService.getPauseAction(), null, this,
					audioService.getClass());
				startService(intent); }
		}
		else if(id == R.id.stop) {
			if(audioService != null) {
				final Intent intent = new Intent(audioService.getStopAction(), null, this,
					audioService.getClass());
				startService(intent); }
		}
		else if(id == R.id.prev) {
			// Previous and next go to the service only when it holds this playlist; otherwise they
			// just move the local selection and redraw the rows.
			if(isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getPrevAction(), null, this,
					audioService.getClass());
				startService(intent); }
			else {
				if(playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged(); }
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); } }
		}
		else if(id == R.id.next) {
			if(isPlayingThisPlaylist()) {
				Intent intent = new Intent(audioService.getNextAction(), null, this,
					audioService.getClass());
				startService(intent); }
			else {
				if(playlist != null) {
					playlist.advance(AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = playlistView.getAdapter();
					if(adapter != null) adapter.notifyDataSetChanged(); }
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show(); } }
		}
		else if(id == R.id.indicator_shuffle) {
			ShuffleMode shuffleMode = getSavedShuffleMode();
			if(shuffleMode == ShuffleMode.SEQUENTIAL) {
				message = getString(R.string.audio_shuffle_is_on);
				shuffleMode = ShuffleMode.SHUFFLE;
				setShuffleMode(shuffleMode, message);
			} else {
				message = getString(R.string.audio_shuffle_is_off);
				shuffleMode = ShuffleMode.SEQUENTIAL;
				setShuffleMode(shuffleMode, message);
			}
		}
		else if(id == R.id.indicator_repeat) {
			// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast naming
			// the new mode.
			RepeatMode repeatMode = getSavedRepeatMode();
			switch(repeatMode) {
				case OFF:
					message = getString(R.string.repeating_current_song);
					repeatMode = RepeatMode.ONE_TRACK;
					setRepeatMode(repeatMode, message);
					break;
				case ONE_TRACK:
					message = getString(R.string.repeating_all_songs);
					repeatMode = RepeatMode.ALL_TRACKS;
					setRepeatMode(repeatMode, message);
					break;
				case ALL_TRACKS:
					message = getString(R.string.repeat_is_off);
					repeatMode = RepeatMode.OFF;
					setRepeatMode(repeatMode, message);
					break;
				default: }
		}
	}
	/**
	 * Each entry uses the row position as item id and the action as group id, which
	 * onContextItemSelected decodes; the ringtone entry appears only on devices with phone
	 * service.
	 */
	@Override
	public void onCreateItemContextMenu(final ContextMenu menu, final int position)
	{
		if(playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if(item == null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title); }
		else {
			menu.setHeaderTitle(item.title);
			menu.add(ContextMenuItemGroupId.TRACK_INFO, position, 0,
	    		R.string.audio_context_menu_track_info); }
		if(ringtoneEnabled && hasPhoneService()) {
			menu.add(ContextMenuItemGroupId.SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone); }
		if(notificationEnabled) {
			menu.add(ContextMenuItemGroupId.SET_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound); }
		if(alarmEnabled) {
			menu.add(ContextMenuItemGroupId.SET_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound); }
        if(shareEnabled) {
			menu.add(ContextMenuItemGroupId.SHARE, position, 0, R.string.audio_context_menu_share); }
	}
	/**
	 * Title first, then album, artist and year in parentheses, skipping missing ones; for example
	 * title "T", album "A", year "C" give "T (A, C)". Remote items add a space and the uri;
	 * without a title the uri alone is used. The result is wrapped in the listening_to string.
	 */
	private String buildListeningText(final AudioItem item)
	{
		String listeningText = "";
		if(item != null) {
			String trackTitle = item.title;
			if(trackTitle != null && trackTitle.length() > 0) {
    			listeningText = trackTitle;
    			String album = item.album;
    			String artist = item.artist;
    			String year = item.year;
    			boolean hasAlbum  = (album != null && album.length() > 0);
    			boolean hasArtist = (artist != null && artist.length() > 0);
    			boolean hasYear   = (year != null && year.length() > 0);
    			if(hasAlbum || hasArtist || hasYear) {
    				listeningText += " (";
    				if(hasAlbum) {
    					listeningText += album;
    					if(hasArtist) listeningText += ", " + artist;
    					if(hasYear) listeningText += ", " + year; }
    				else {
    					if(hasArtist) {
    						listeningText += artist;
							if(hasYear) listeningText += ", " + year; }
						else if(hasYear) {
							listeningText += year; } }
    				listeningText += ")"; }
    			if(item.isRemote()) {
					if(listeningText.length() > 0) listeningText += " ";
					listeningText += item.uri; } }
			else {
				String url = item.uri;
				if(url != null && url.length() > 0)
					listeningText = item.uri; } }
        return getString(R.string.listening_to, listeningText);
	}
	/**
	 * A missing TelephonyManager counts as having phone service.
	 */
	private boolean hasPhoneService()
	{
		TelephonyManager telephonyManager =	(TelephonyManager)
			getSystemService(Context.TELEPHONY_SERVICE);
		return (telephonyManager == null ||
			telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
	}
	/**
	 * Group ids for row context-menu entries; onContextItemSelected switches on them, and unknown
	 * groups go to the superclass.
	 */
	private static class ContextMenuItemGroupId
	{
		static final int SET_RINGTONE              = 1;
		static final int SET_NOTIFICATION_SOUND    = 2;
		static final int SET_ALARM_SOUND           = 3;
		static final int SHARE                     = 4;
		static final int TRACK_INFO                = 6;
		static final int DOWNLOAD_AND_PLAY         = 11;
		static final int DOWNLOAD                  = 12;
		static final int DOWNLOAD_CANCEL           = 13;
		static final int PLAY                      = 14;
		static final int RESUME                    = 15;
		static final int PAUSE                     = 16;
		static final int STOP                      = 17;
		static final int REWIND                    = 18;
		static final int DELETE                    = 19;
	}
	/**
	 * Asks the manager to load the saved playlist file unless it is older than the given age; it
	 * answers with PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void requestPlaylistLoad(final long expiration) {
		Intent intent = new Intent("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331032.PlaylistManager.action.LOAD", null, this, Audio331032_PlaylistManager.class);
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.FILENAME", "Audio331032_playlist.json");
		intent.putExtra("com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
		startService(intent);
	}
}
