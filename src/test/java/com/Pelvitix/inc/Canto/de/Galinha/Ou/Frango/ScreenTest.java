/*
 * Runs the same user-level tests against every screen named in screens(), one test instance per
 * name. Each instance finds the screen class and its playlist manager by name, gives the screen's
 * asset tracks a fake two-second length, routes binds to AudioService to one service instance the
 * tests inspect, and starts a local HTTP server for status pages and m3u lists. Nothing runs what
 * the screen starts on its own: settle() runs the started services by class, waits for the
 * background executor and idles the main looper. TrackArrays and handOver let a test swap in other
 * tracks.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.Manifest;
import android.app.Activity;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.IntentService;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * The jobs of each playlist screen, driven as a user drives them: the screen is started, its rows,
 * controls and menus are used, and the services it starts are run. Each screen's texts are read
 * from its own resources (Audio3310NN_track_titles, …).
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
@Config(shadows = ScreenTest.TrackArrays.class)
public class ScreenTest {
	/** Each screen in the build; its playlist manager is Audio3310NN_PlaylistManager. */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> screens() {
		// Each name is both a screen class in P's package and the prefix of that screen's
		// resources; MainTest expects the start list in this same order.
		return Arrays.asList(new Object[][]{
				{"Audio331022"},
				{"Audio331023"},
				{"Audio331024"},
				{"Audio331025"},
				{"Audio331026"},
				{"Audio331027"},
				{"Audio331028"},
				{"Audio331029"},
				{"Audio331030"},
				{"Audio331031"},
				{"Audio331032"},
				{"Audio331033"},
				{"Audio331034"},
				{"Audio331035"},
				{"Audio331036"},
				{"Audio331037"},
				{"Audio331038"},
				{"Audio331039"},
				{"Audio331040"},
				{"Audio331041"},
				{"Audio331042"},
				{"Audio331043"},
				{"Audio331044"},
				{"Audio331045"},
				{"Audio331046"},
				{"Audio331047"},
				{"Audio331048"},
				{"Audio331049"},
				{"Audio331050"},
				{"Audio331051"},
		});
	}

	private final Class<? extends AppCompatActivity> screenClass;
	/**
	 * Reached by reflection, since its static setCurrentPlaylist and readStatus are called on the
	 * class found by name.
	 */
	private final Class<?> manager;
	private final String name;
	private static final String P = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * A single thread, so an empty task submitted after the others ends only once every earlier
	 * task has ended; settle relies on this.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Counts the requests for the status page, so a test can show that a failed lookup is not
	 * repeated.
	 */
	private final AtomicInteger statusPages = new AtomicInteger();
	private HttpServer server;
	/**
	 * Served at /7.html, where an empty value makes the handler answer 404; volatile because the
	 * server's threads read what the test thread writes.
	 */
	private volatile String statusPage = "3,1,10,100,5,128,Artist - Song";
	/**
	 * Body of /list.m3u, set by a test before the screen fetches it.
	 */
	private volatile String m3u;
	/**
	 * setUp routes the screen's binds here and settle routes its start commands here, so its state
	 * is what the tests check.
	 */
	private ServiceController<AudioService> player;
	private ActivityController<? extends AppCompatActivity> screen;
	private String[] titles, descriptions;

	public ScreenTest(String name) throws Exception {
		this.name = name;
		// Construction fails if the named class is missing or is not an AppCompatActivity.
		this.screenClass = Class.forName(P + name).asSubclass(AppCompatActivity.class);
		this.manager = Class.forName(P + name + "_PlaylistManager");
	}

	/** Lets a test give the screen's track arrays other entries (a playlist file on the test server). */
	@Implements(Resources.class)
	public static class TrackArrays extends ShadowResources {
		/**
		 * Static, so they outlive a test; tearDown sets files and types back to null so later
		 * tests get the real arrays.
		 */
		static String[] files, types;
		static int filesId, typesId;
		@RealObject private Resources real;

		@Implementation
		protected String[] getStringArray(int id) {
			// A null replacement, or any other id, falls through to the real lookup.
			if ((files != null) && (id == filesId)) {
				return files;
			}
			if ((types != null) && (id == typesId)) {
				return types;
			}
			// The Direct reflector calls the real Resources method rather than coming back into
			// this shadow.
			return reflector(ResourcesReflector.class, real).getStringArray(id);
		}
	}

	@ForType(Resources.class)
	interface ResourcesReflector {
		@Direct
		String[] getStringArray(int id);
	}

	/** onHandleIntent is protected in IntentService; the playlist managers run it on their worker thread. */
	@ForType(IntentService.class)
	interface IntentServiceReflector {
		void onHandleIntent(Intent intent);
	}

	@Before
	public void setUp() throws Exception {
		// The screen's AsyncTasks run on this executor instead of the default one.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// Ids of the screen's real arrays, so the shadow knows which lookups to replace.
		TrackArrays.filesId = array("track_files");
		TrackArrays.typesId = array("track_types");
		titles = app.getResources().getStringArray(array("track_titles"));
		descriptions = app.getResources().getStringArray(array("track_descriptions"));
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String track : new String[]{"track1.wav", "track2.wav"}) {
			try (AssetFileDescriptor fd = app.getAssets().openFd(name + "/" + track)) {
				// 2000 ms per asset, so the screen shows 0:02 and the seek bar's maximum becomes
				// 2000.
				ShadowMediaPlayer.addMediaInfo(asset(track), new ShadowMediaPlayer.MediaInfo(2000, 0));
			}
		}
		player = Robolectric.buildService(AudioService.class).create();
		// Binds to AudioService get the binder of the player built above, so the screen and the
		// test share one service instance.
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
				player.get().onBind(null));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/7.html", exchange -> {
			statusPages.incrementAndGet();
			byte[] body = statusPage.getBytes(StandardCharsets.UTF_8);
			// A non-empty page is answered with 200, an empty one with 404, which is the failed
			// lookup.
			exchange.sendResponseHeaders((statusPage.length() > 0)? 200 : 404, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.createContext("/list.m3u", exchange -> {
			byte[] body = m3u.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() throws Exception {
		server.stop(0);
		// Interrupts any task still running on the executor so it can't reach into the next test.
		executor.shutdownNow();
		TrackArrays.files = null;
		TrackArrays.types = null;
		// The managers keep the current playlist in a static, and clearing it keeps one test's
		// list out of the next.
		setCurrentPlaylist(null);
	}

	private int array(String suffix) {
		// getIdentifier returns 0 when the screen has no array of that name.
		return app.getResources().getIdentifier(name + "_" + suffix, "array", app.getPackageName());
	}

	private void setCurrentPlaylist(Playlist playlist) throws Exception {
		Method set = manager.getDeclaredMethod("setCurrentPlaylist", Playlist.class);
		// getDeclaredMethod finds the method whatever its access, and setAccessible lets it be
		// invoked; the receiver is null because it is static.
		set.setAccessible(true);
		set.invoke(null, playlist);
	}

	private DataSource asset(String track) throws Exception {
		try (AssetFileDescriptor fd = app.getAssets().openFd(name + "/" + track)) {
			// The same key the transform in setUp gives, so metadata and media info registered
			// under it match what the screen opens.
			return DataSource.toDataSource("asset@" + fd.getStartOffset());
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AppCompatActivity start() throws Exception {
		// setup() creates, starts and resumes the screen; settle then runs what the screen started
		// along the way.
		screen = Robolectric.buildActivity(screenClass).setup();
		settle();
		return screen.get();
	}

	/** Runs the services the screen started and its lookups, then idles the main looper. */
	private void settle() throws Exception {
		// Four rounds, since a service or task run in one round can start another service or post
		// more work for the next.
		for (int i = 0; i < 4; i++) {
			Intent intent;
			// Services are taken in start order; a started service of any other class is dropped
			// without being run.
			while ((intent = shadowOf(app).getNextStartedService()) != null) {
				String name = intent.getComponent().getClassName();
				if (name.equals(AudioService.class.getName())) {
					player.withIntent(intent).startCommand(0, 1);
				}
				else if (name.equals(manager.getName())) {
					IntentService pm = (IntentService) Robolectric.buildService(manager.asSubclass(IntentService.class), intent).create().get();
					// Runs the manager's job on the test thread through the reflector, since
					// onHandleIntent is protected.
					reflector(IntentServiceReflector.class, pm).onHandleIntent(intent);
				}
				else if (name.equals(SetRingtoneService.class.getName())) {
					Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
				}
			}
			// Waits up to ten seconds for an empty task, which on the single thread ends only
			// after every task queued before it.
			executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
			// Runs what was posted back to the main thread, such as task results and the services'
			// broadcasts.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String text(View view) {
		return ((TextView) view).getText().toString();
	}

	private static View row(Activity a, int position) {
		// getChildAt counts the laid-out children, so positions match rows only while every row is
		// on screen; the lists here have at most two.
		return ((RecyclerView) a.findViewById(R.id.recycler)).getChildAt(position);
	}

	private static int count(Activity a) {
		return ((RecyclerView) a.findViewById(R.id.recycler)).getAdapter().getItemCount();
	}

	/** Long-press menu of a row: the entry of the group (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share). */
	private static MenuItem contextItem(Activity a, int position, int group) {
		ContextMenuBuilder menu = new ContextMenuBuilder(a);
		// Asks the row to fill the menu through its own context menu listener, as a long press
		// would.
		row(a, position).createContextMenu(menu);
		for (int i = 0; i < menu.size(); i++) {
			if (menu.getItem(i).getGroupId() == group) {
				return menu.getItem(i);
			}
		}
		// null when the row's menu has no entry in that group.
		return null;
	}

	private void click(Activity a, int id) throws Exception {
		a.findViewById(id).performClick();
		settle();
	}

	private static Menu options(Activity a) {
		return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
	}

	/** Hands the screen a playlist the way its manager does: current playlist, then PLAYLIST_LOADED. */
	private void handOver(String[] files, String[] titles, String[] types) throws Exception {
		// Descriptions are fixed at two empty entries, whatever the number of files.
		setCurrentPlaylist(new Playlist.PlaylistExpander(name + "/playlist", "test")
				.expand(files, titles, new String[]{"", ""}, types).build());
		// The broadcast a manager sends after loading; the screen then reads the current playlist
		// set just above.
		app.sendBroadcast(new Intent(P + name + ".PlaylistManager.broadcast.PLAYLIST_LOADED"));
		settle();
	}

	@Test
	public void rowsShowTheTracks() throws Exception {
		AppCompatActivity a = start();

		// The screen's own arrays hold two tracks.
		assertEquals(2, count(a));
		assertEquals(titles[0], text(row(a, 0).findViewById(R.id.row_title)));
		assertEquals(descriptions[0], text(row(a, 0).findViewById(R.id.row_description)));
		assertEquals(titles[1], text(row(a, 1).findViewById(R.id.row_title)));
		assertEquals(app.getString(app.getResources().getIdentifier(name + "_activity_title", "string",
				app.getPackageName())), a.getSupportActionBar().getTitle());
	}

	/** Up leads back to the start (R.array.activity_000_classes names it). */
	@Test
	public void upReturnsToTheStart() throws Exception {
		AppCompatActivity a = start();
		// android.R.id.home is the Up button in the action bar.
		shadowOf(a).clickMenuItem(android.R.id.home);

		assertEquals(Main.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		assertTrue(a.isFinishing());
	}

	@Test
	public void aTapPlaysTheTrackAndTheControlsFollow() throws Exception {
		AppCompatActivity a = start();
		row(a, 1).performClick();
		settle();

		// A tap plays that row's track in the shared player.
		assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
		assertEquals(View.VISIBLE, a.findViewById(R.id.pause).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.play).getVisibility());
		assertEquals(titles[1], text(a.findViewById(R.id.track_title)));
		assertEquals("0:00", text(a.findViewById(R.id.time_current)));
		// 2000 ms shown as minutes and seconds.
		assertEquals("0:02", text(a.findViewById(R.id.time_total)));
		SeekBar seekBar = a.findViewById(R.id.seekbar);
		assertTrue(seekBar.isEnabled());
		assertEquals(2000, seekBar.getMax());
		assertEquals(View.VISIBLE, row(a, 1).findViewById(R.id.row_current).getVisibility());

		click(a, R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, player.get().getState());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());

		// fromUser is true, as for a drag by the user.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
		settle();
		assertEquals(1500, player.get().getPosition());
		// The seek reaches the player while it is paused; 1500 ms shows as 0:01, so the seconds
		// are cut, not rounded.
		assertEquals("0:01", text(a.findViewById(R.id.time_current)));

		// Previous from row 1 goes to row 0, and Next brings back row 1, which plays again.
		click(a, R.id.prev);
		assertEquals(titles[0], text(a.findViewById(R.id.track_title)));
		assertEquals(View.VISIBLE, row(a, 0).findViewById(R.id.row_current).getVisibility());
		click(a, R.id.next);
		assertEquals(titles[1], text(a.findViewById(R.id.track_title)));
		assertEquals(AudioService.PlaybackState.Playing, player.get().getState());

		shadowOf(a).clickMenuItem(R.id.stop);
		settle();
		assertEquals(AudioService.PlaybackState.Stopped, player.get().getState());
		assertEquals(View.VISIBLE, a.findViewById(R.id.play).getVisibility());
		// Stop resets the seek bar and the time, and clears the title.
		assertEquals(0, seekBar.getProgress());
		assertEquals("0:00", text(a.findViewById(R.id.time_current)));
		assertEquals("", text(a.findViewById(R.id.track_title)));
	}

	/** A fresh start of the screen leaves the player alone while it plays this screen's list. */
	@Test
	public void aFreshStartLeavesTheTrackPlaying() throws Exception {
		AppCompatActivity a = start();
		row(a, 1).performClick();
		settle();
		// Destroying the screen must not stop the player.
		screen.pause().stop().destroy();
		settle();

		AppCompatActivity next = start();
		// The new screen finds the player on its own list and leaves it playing.
		assertEquals(AudioService.PlaybackState.Playing, player.get().getState());
		assertEquals(titles[1], text(next.findViewById(R.id.track_title)));
	}

	@Test
	public void shuffleAndRepeatAreSetAndRemembered() throws Exception {
		AppCompatActivity a = start();
		// From the starting modes, one click on each indicator gives SHUFFLE and ONE_TRACK, and a
		// toast confirms each.
		click(a, R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, player.get().getShuffleMode());
		click(a, R.id.indicator_repeat);
		assertEquals("Repeating the current song", ShadowToast.getTextOfLatestToast());
		assertEquals(Playlist.RepeatMode.ONE_TRACK, player.get().getRepeatMode());

		// The options menu sets a mode directly rather than stepping to the next one.
		shadowOf(a).clickMenuItem(R.id.repeat_mode_all);
		shadowOf(a).clickMenuItem(R.id.shuffle_mode_off);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, player.get().getRepeatMode());
		assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player.get().getShuffleMode());

		// recreate keeps the service; the new screen must read the modes back and check the
		// matching menu items.
		screen.recreate();
		settle();
		Menu menu = options(screen.get());
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		assertFalse(menu.findItem(R.id.shuffle_mode_on).isChecked());
	}

	/** Share is switched off in this screen (shareEnabled, shareInOptions): neither menu offers it. */
	@Test
	public void shareIsNotOffered() throws Exception {
		AppCompatActivity a = start();

		assertNull(options(a).findItem(R.id.share));
		// Group 4 is absent, while group 6 being present shows the menu itself was built.
		assertNull(contextItem(a, 0, 4));
		assertNotNull(contextItem(a, 0, 6));
	}

	@Test
	public void trackInfoOfAnAssetTrackShowsItsTags() throws Exception {
		// Registered under the key the screen's retriever opens for track1.wav, the track of row
		// 0.
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.wav"), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Galo");
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.wav"), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quintal");
		ShadowMediaMetadataRetriever.addMetadata(asset("track1.wav"), MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
		AppCompatActivity a = start();
		// Opens the track info dialog for row 0; its lookup runs on the executor during settle.
		a.onContextItemSelected(contextItem(a, 0, 6));
		settle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals(titles[0], text(dialog.findViewById(R.id.title_text)));
		assertEquals("Galo", text(dialog.findViewById(R.id.artist_text)));
		assertEquals("Quintal", text(dialog.findViewById(R.id.album_text)));
		assertEquals("2020", text(dialog.findViewById(R.id.year_text)));
		// The status line is shown only for streams.
		assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
	}

	@Test
	public void trackInfoOfALiveStreamShowsItsStatusPage() throws Exception {
		AppCompatActivity a = start();
		// One stream track on the test server; the info lookup for it requests /7.html from that
		// server.
		handOver(new String[]{url("/;stream")}, new String[]{"Rádio galinha"}, new String[]{"stream"});
		assertEquals(1, count(a));
		a.onContextItemSelected(contextItem(a, 0, 6));
		settle();

		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		String nl = System.getProperty("line.separator");
		// The stream's title, a blank line, then the song text from the page's last field.
		assertEquals("Rádio galinha" + nl + nl + "Artist - Song", text(dialog.findViewById(R.id.title_text)));
		// Each figure of statusPage gets its own line, separated by the system line separator.
		assertEquals("Stream is online" + nl + "Listeners: 3 (5 unique)" + nl + "Peak listeners: 10" + nl
				+ "Max listeners: 100" + nl + "Bitrate: 128 kbps", text(dialog.findViewById(R.id.shoutcast_text)));
	}

	/**
	 * A status page that can't be had shows the stream without status, and the stream is not asked
	 * again; an asset that can't be opened shows the track's own title, with no error.
	 */
	@Test
	public void failedLookupsShowTheTrackWithoutStatus() throws Exception {
		// An empty page makes the server answer 404.
		statusPage = "";
		AppCompatActivity a = start();
		// Row 0 is the stream, and row 1 an asset that isn't in the screen's folder.
		handOver(new String[]{url("/;stream"), "missing.wav"}, new String[]{"Rádio galinha", "Sumida"},
				new String[]{"stream", "asset"});
		for (int i = 0; i < 2; i++) {
			a.onContextItemSelected(contextItem(a, 0, 6));
			settle();
			AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
			assertEquals("Rádio galinha", text(dialog.findViewById(R.id.title_text)));
			assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
			// Closed with the positive button, so the next round opens the dialog anew.
			dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			// Robolectric prepares a managed dialog only when it makes it; Android does on each show.
			a.removeDialog(2);
		}
		// Two showings but one request: the failed lookup is remembered.
		assertEquals(1, statusPages.get());

		a.onContextItemSelected(contextItem(a, 1, 6));
		settle();
		assertEquals("Sumida", text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
		// A missing asset raises no error toast.
		assertNull(ShadowToast.getLatestToast());
	}

	/** The screen is made again while an asset's tags are read and its expandable list still loads. */
	@Test
	public void aLookupSurvivesARecreateWhileTheListLoads() throws Exception {
		// Row 0 names the server's m3u, which the manager expands to one track, and row 1 a real
		// asset.
		TrackArrays.files = new String[]{url("/list.m3u"), "track1.wav"};
		TrackArrays.types = new String[]{"m3u", "asset"};
		m3u = "#EXTM3U\n#EXTINF:2,Um\n" + url("/um.mp3") + "\n";
		AppCompatActivity a = start();
		// One track from the m3u plus the asset.
		assertEquals(2, count(a));
		// Starts the tag lookup for the asset without settling, so it is still pending when the
		// screen is made again.
		a.onContextItemSelected(contextItem(a, 1, 6));

		screen.recreate();
		// Android shows the saved progress dialog again; Robolectric keeps no managed dialogs.
		screen.get().showDialog(3);
		settle();
		// Once the lookup ends in the new screen, the dialog shows the title of row 1.
		assertEquals(titles[1], text(ShadowDialog.getLatestDialog().findViewById(R.id.title_text)));
	}

	@Test
	public void aTrackBecomesRingtoneNotificationAndAlarm() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// A provider class from SetRingtoneServiceTest is registered under the media authority, so
		// the service's media store calls have a provider to reach.
		Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class).create("media");
		// Write-settings starts out refused, so the ringtone flow has to ask for it first.
		writeSettings(AppOpsManager.MODE_ERRORED);
		AppCompatActivity a = start();

		// Ringtone: the write-settings question, the system screen, then the storage permission.
		a.onContextItemSelected(contextItem(a, 0, 1));
		AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
		// Yes sends the user to the system's write-settings screen, started for a result.
		question.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		settle();
		Intent settings = shadowOf(a).getNextStartedActivityForResult().intent;
		assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
		// The grant is made before the result comes back, as if given on that screen.
		writeSettings(AppOpsManager.MODE_ALLOWED);
		shadowOf(a).receiveResult(settings, Activity.RESULT_OK, null);
		// Request code 1 is the storage permission asked for after the settings result; it is
		// answered as granted below.
		assertEquals(1, shadowOf(a).getLastRequestedPermission().requestCode);
		a.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
				new int[]{PackageManager.PERMISSION_GRANTED});
		// settle runs the services the grant started.
		settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_RINGTONE));

		// Notification and alarm, both grants given.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Granted up front, so the next two menu actions need no permission request.
		a.onContextItemSelected(contextItem(a, 1, 2));
		settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_NOTIFICATION));
		a.onContextItemSelected(contextItem(a, 1, 3));
		settle();
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(a, RingtoneManager.TYPE_ALARM));
		// The alarm file is copied into the public alarms directory under the track's file name.
		assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "track2.wav").exists());
	}

	/** The system's answer to "may this app change system settings". */
	private void writeSettings(int mode) {
		shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
				.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
	}

	@Test
	public void refreshExpandsSavesAndTheNextStartLoads() throws Exception {
		TrackArrays.files = new String[]{url("/list.m3u")};
		// A single m3u row, so every row shown comes from the server's list.
		TrackArrays.types = new String[]{"m3u"};
		m3u = "#EXTM3U\n#EXTINF:2,Um\n" + url("/um.mp3") + "\n";
		AppCompatActivity a = start();
		assertEquals(1, count(a));
		// The row title comes from the m3u's EXTINF line.
		assertEquals("Um", text(row(a, 0).findViewById(R.id.row_title)));

		m3u = "#EXTM3U\n#EXTINF:2,Dois\n" + url("/dois.mp3") + "\n#EXTINF:2,Tres\n" + url("/tres.mp3") + "\n";
		// The refresh item's action view stays expanded while the manager works and collapses when
		// it reports back.
		shadowOf(a).clickMenuItem(R.id.refresh);
		assertTrue(options(a).findItem(R.id.refresh).isActionViewExpanded());
		settle();
		assertFalse(options(a).findItem(R.id.refresh).isActionViewExpanded());
		// readStatus takes a ContextWrapper, and the activity passed below is one.
		Method readStatus = manager.getDeclaredMethod("readStatus", ContextWrapper.class);
		readStatus.setAccessible(true);
		assertEquals(2, count(a));
		assertEquals("Dois", text(row(a, 0).findViewById(R.id.row_title)));
		// The refresh both expanded the list and saved it.
		assertEquals(PlaylistStatus.SAVED, readStatus.invoke(null, a));

		// The server now serves a different list, which the next start must not use.
		m3u = "#EXTM3U\n#EXTINF:2,Quatro\n" + url("/quatro.mp3") + "\n";
		screen.pause().stop().destroy();
		settle();
		AppCompatActivity next = start();
		// Two rows, Dois and Tres, read from the file saved by the refresh rather than from the
		// server's new list.
		assertEquals(2, count(next));
		assertEquals("Tres", text(row(next, 1).findViewById(R.id.row_title)));
	}
}
