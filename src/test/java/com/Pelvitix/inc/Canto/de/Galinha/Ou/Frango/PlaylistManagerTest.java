/*
 * Tests the Audio331022 playlist manager service on its own: loading a saved playlist file, saving
 * it, expanding remote m3u and pls entries served by a local HTTP server, and cancelling. Most
 * tests call onHandleIntent directly on the test thread; the last one runs the manager's own
 * worker thread and polls its status and broadcasts. State passes from call to call through the
 * manager's static current playlist, its saved status and the file in the app's files directory.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.Resources;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	/**
	 * intent() appends LOAD, SAVE, EXPAND or CANCEL to this prefix.
	 */
	private static final String ACTION = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.Audio331022.PlaylistManager.action.";
	private static final String FILE = "Audio331022_playlist.json";
	private static final String ID = "Audio331022/playlist_810944_633959_331022";

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Started only by the tests that fetch playlists; stopServer stops it when it is set.
	 */
	private HttpServer server;

	/**
	 * The manager reading its four track arrays (ids 1 to 4: files, titles, descriptions, types)
	 * from {@link #arrays}: a screen's arrays can't name a server on an ephemeral port.
	 */
	public static class Manager extends Audio331022_PlaylistManager {
		static String[][] arrays;

		@Override
		public Resources getResources() {
			Resources r = super.getResources();
			return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
				@Override
				public String[] getStringArray(int id) {
					// intent() passes ids 1 to 4, which index the arrays from 0.
					return arrays[id - 1];
				}
			};
		}
	}

	@After
	public void stopServer() {
		if (server != null) {
			server.stop(0);
		}
	}

	private Intent intent(String action) {
		Intent i = new Intent(ACTION + action, null, app, Manager.class);
		i.putExtra(Audio331022_PlaylistManager.EXTRA_FILENAME, FILE);
		// These ids are not resource ids; the overridden getResources turns them into rows of
		// Manager.arrays.
		i.putExtra(Audio331022_PlaylistManager.EXTRA_FILES_RES_ID, 1);
		i.putExtra(Audio331022_PlaylistManager.EXTRA_TITLES_RES_ID, 2);
		i.putExtra(Audio331022_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 3);
		i.putExtra(Audio331022_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 4);
		// With this set, EXPAND ends with a save, which gives the EXPANDED and then SAVED
		// broadcasts checked below.
		i.putExtra(Audio331022_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
		return i;
	}

	/** Handles the intent at once, as the manager's worker thread does. */
	private void run(Intent i) {
		// Returns only when the job is done, so the status and broadcasts can be checked right
		// after.
		Robolectric.buildService(Manager.class, i).create().get().onHandleIntent(i);
	}

	/** Waits while the manager's worker thread loads, expands or saves. */
	private static void waitWhileBusy(Manager m) throws InterruptedException {
		// At most 500 polls of 20 ms, about ten seconds; if the manager is still busy then, it
		// returns without failing.
		for (int n = 0; n < 500 && busy(m); n++) {
			Thread.sleep(20);
		}
	}

	private static boolean busy(Manager m) {
		PlaylistStatus s = Audio331022_PlaylistManager.readStatus(m);
		// Any other status, the cancelled ones included, counts as done.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING || s == PlaylistStatus.SAVING;
	}

	/** The last broadcast sent. */
	private Intent last() {
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertTrue(sent.size() > 0);
		return sent.get(sent.size() - 1);
	}

	private static String[][] arrays(String... filesAndTypes) {
		// Arguments come in (file, type) pairs, so five arguments give n = 2 and the fifth is
		// ignored; titles become "Title i", which the expand test looks for.
		int n = filesAndTypes.length / 2;
		String[][] a = new String[4][n];
		for (int i = 0; i < n; i++) {
			a[0][i] = filesAndTypes[2 * i];
			a[1][i] = "Title " + i;
			a[2][i] = "Description " + i;
			a[3][i] = filesAndTypes[2 * i + 1];
		}
		return a;
	}

	/** The unexpanded playlist a screen hands the manager before EXPAND. */
	private static void screenPlaylist() {
		// Only path and className are set and expand is not called here; the tracks are left for
		// the manager's EXPAND to fill in.
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(RuntimeEnvironment.getApplication());
		expander.path = ID;
		expander.className = "Audio331022";
		Audio331022_PlaylistManager.setCurrentPlaylist(expander.build());
	}

	@Test
	public void loadReportsMissingFreshAndStaleFiles() {
		run(intent("LOAD"));
		// Nothing has been saved yet, so there is no file to read.
		assertEquals(Audio331022_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, last().getAction());
		assertEquals("NOT_FOUND", last().getStringExtra(Audio331022_PlaylistManager.EXTRA_STATUS));

		Audio331022_PlaylistManager.setCurrentPlaylist(PlaylistTest.playlist(ID, 3));
		run(intent("SAVE"));
		assertEquals(Audio331022_PlaylistManager.BROADCAST_PLAYLIST_SAVED, last().getAction());
		assertEquals(PlaylistStatus.SAVED, Audio331022_PlaylistManager.readStatus(app));

		// Clearing the static playlist makes the LOAD below read the file back instead of keeping
		// the saved instance.
		Audio331022_PlaylistManager.setCurrentPlaylist(null);
		run(intent("LOAD"));
		assertEquals(Audio331022_PlaylistManager.BROADCAST_PLAYLIST_LOADED, last().getAction());
		assertEquals(PlaylistStatus.FRESH, Audio331022_PlaylistManager.readStatus(app));
		Playlist loaded = Audio331022_PlaylistManager.getCurrentPlaylist();
		assertEquals(3, loaded.size());
		// Track 2 of PlaylistTest.playlist is t2.mp3 of type asset, and both come back from the
		// file.
		assertEquals("t2.mp3", loaded.getItem(2).uri);
		assertEquals(AudioSource.ASSET, loaded.getItem(2).type);
		assertEquals("Audio331022", loaded.folder);

		File file = new File(app.getFilesDir(), FILE);
		// Dates the file back two days (2 × 86400000 ms); the LOAD below then reports it STALE and
		// does not load it.
		file.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
		run(intent("LOAD"));
		assertEquals(Audio331022_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED, last().getAction());
		assertEquals(PlaylistStatus.STALE, Audio331022_PlaylistManager.readStatus(app));
	}

	@Test
	public void expandReplacesRemoteM3uAndPlsFilesByTheirTracksAndSaves() throws Exception {
		// Port 0 takes a free port; the URLs below are built from the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/radio.m3u", x -> {
			// Three entries: a relative song.mp3 with a 120-second EXTINF, an absolute URL with
			// length -1, and an absolute URL with no EXTINF.
			byte[] body = ("#EXTM3U\n#EXTINF:120,Song\nsong.mp3\n"
			        + "#EXTINF:-1,Live\nhttp://127.0.0.1:1/live.mp3\nhttp://127.0.0.1:1/mount\n").getBytes("UTF-8");
			x.sendResponseHeaders(200, body.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(body);
			}
		});
		server.createContext("/radio.pls", x -> {
			// Listed out of order: File2 comes first, and only File1 has a title and a length of
			// -1.
			byte[] body = ("[playlist]\nNumberOfEntries=2\nFile2=other.mp3\n"
			        + "File1=http://127.0.0.1:1/a.ogg\nTitle1=A\nLength1=-1\n").getBytes("UTF-8");
			x.sendResponseHeaders(200, body.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		String m3u = "http://127.0.0.1:" + server.getAddress().getPort() + "/radio.m3u";
		// An asset row, then the m3u and the pls on the same server, so expanding gives 1 + 3 + 2
		// = 6 tracks.
		Manager.arrays = arrays("intro.mp3", "asset", m3u, "m3u", m3u.replace("m3u", "pls"), "pls");
		screenPlaylist();

		run(intent("EXPAND"));
		Playlist p = Audio331022_PlaylistManager.getCurrentPlaylist();
		// The order is the intro asset, the m3u's three entries in file order, then the pls
		// entries by number, File1 before File2.
		assertEquals(6, p.size());
		assertEquals(AudioSource.ASSET, p.getItem(0).type);
		// A relative entry resolves against the URL of the list that names it.
		assertEquals(m3u.replace("radio.m3u", "song.mp3"), p.getItem(1).uri);
		assertEquals("Song", p.getItem(1).title);
		assertEquals(AudioSource.URL, p.getItem(1).type);
		assertEquals(AudioSource.STREAM, p.getItem(2).type);
		assertEquals(AudioSource.STREAM, p.getItem(3).type);
		// The m3u entry with no EXTINF takes the title of the array row that named the m3u, row 1.
		assertEquals("Title 1", p.getItem(3).title);
		assertEquals("A", p.getItem(4).title);
		assertEquals(AudioSource.STREAM, p.getItem(4).type);
		assertEquals(m3u.replace("radio.m3u", "other.mp3"), p.getItem(5).uri);
		assertEquals(AudioSource.URL, p.getItem(5).type);
		assertEquals(ID, p.id);

		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		// EXPANDED is the next-to-last broadcast because the save after expanding sends SAVED
		// last.
		assertEquals(Audio331022_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED, sent.get(sent.size() - 2).getAction());
		assertEquals(Audio331022_PlaylistManager.BROADCAST_PLAYLIST_SAVED, last().getAction());
		assertTrue(new File(app.getFilesDir(), FILE).isFile());
	}

	@Test
	public void anExpandAfterACancelIsReportedCancelledOnce() {
		screenPlaylist();
		Manager m = Robolectric.buildService(Manager.class).create().get();
		// CANCEL goes through onStartCommand; calling onHandleIntent directly afterwards makes the
		// EXPAND run after the cancel has been taken in.
		m.onStartCommand(intent("CANCEL"), 0, 1);
		m.onHandleIntent(intent("EXPAND"));

		// Exactly one broadcast in all: CANCEL sends nothing itself, and the expand reports its
		// cancellation once.
		assertEquals(1, shadowOf(app).getBroadcastIntents().size());
		assertEquals(Audio331022_PlaylistManager.BROADCAST_ERROR, last().getAction());
		assertEquals("CANCELLED_EXPANDING", last().getStringExtra(Audio331022_PlaylistManager.EXTRA_STATUS));
		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio331022_PlaylistManager.readStatus(app));
	}

	@Test
	public void cancelStopsAnExpandWaitingOnTheServer() throws Exception {
		// asked shows that the manager's request has reached the server; release lets the handler
		// return.
		final CountDownLatch asked = new CountDownLatch(1), release = new CountDownLatch(1);
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/slow.pls", x -> {
			asked.countDown();
			try {
				// Holds the request open for up to ten seconds, so the expand is still blocked on
				// the server when the cancel arrives.
				release.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			x.close();
		});
		server.start();
		Manager.arrays = arrays("http://127.0.0.1:" + server.getAddress().getPort() + "/slow.pls", "pls");
		screenPlaylist();

		ServiceController<Manager> c = Robolectric.buildService(Manager.class, intent("EXPAND")).create();
		// Starts the EXPAND on the manager's worker thread; this call returns before the expand
		// finishes.
		c.startCommand(0, 1);
		// Makes sure the cancel below arrives while the expand waits on the server, not before it
		// has begun.
		assertTrue(asked.await(10, TimeUnit.SECONDS));
		c.withIntent(intent("CANCEL")).startCommand(0, 2);
		// The status leaves its busy values while the request is still held, so the cancel does
		// not wait for the server to answer.
		waitWhileBusy(c.get());
		// Released only after that, so the server's handler can finish.
		release.countDown();
		// the status is set before the broadcast is sent
		for (int n = 0; n < 500 && shadowOf(app).getBroadcastIntents().isEmpty(); n++) {
			Thread.sleep(20);
		}

		assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio331022_PlaylistManager.readStatus(app));
		assertEquals(Audio331022_PlaylistManager.BROADCAST_ERROR, last().getAction());
		assertNotNull(Audio331022_PlaylistManager.getCurrentPlaylist());
		// The only row was the pls and none of its tracks were added before the cancel, so the
		// playlist is there but empty.
		assertEquals(0, Audio331022_PlaylistManager.getCurrentPlaylist().size());
	}
}
