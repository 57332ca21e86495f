/*
 * Robolectric tests that drive AudioCacheService through its action intents against a local HTTP
 * server. The cache service only starts helper services (FileDownloader, AudioCacheSaver,
 * AudioCacheLoader). Each test therefore builds the started helper itself, calls onHandleIntent on
 * the test thread and then idles the main looper to deliver what was posted. Results are checked
 * through the service's query methods, the file on disk and counts of broadcasts.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	private static final String PKG = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.";
	/**
	 * This is not a real MP3; the tests only compare these bytes with the downloaded file.
	 */
	private static final byte[] TRACK = "ID3 not really an mp3".getBytes();
	private final Application app = RuntimeEnvironment.getApplication();
	private HttpServer server;

	@Before
	public void setUp() throws Exception {
		// Storage is reported as mounted, so code that checks the storage state goes ahead.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// AsyncTasks run at once on the calling thread instead of on a background executor.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// Port 0 lets the system choose a free port, and url reads it back.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath();
			// page.mp3 answers 200 with an HTML body and type, and missing.mp3 answers 404 with
			// the track bytes. Any other path answers 200 with the track as audio/mpeg.
			byte[] body = path.endsWith("page.mp3") ? "<html>Not here</html>".getBytes() : TRACK;
			exchange.getResponseHeaders().set("Content-Type", path.endsWith("page.mp3") ? "text/html; charset=utf-8" : "audio/mpeg");
			exchange.sendResponseHeaders(path.endsWith("missing.mp3") ? 404 : 200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private String url(String name) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + name;
	}

	private Intent action(String name, String uri) {
		// The action and the FROM_URI extra are built from the package prefix; a null uri still
		// adds the extra.
		return new Intent(PKG + "AudioCache.action." + name, null, app, AudioCacheService.class).putExtra(PKG + "extra.FROM_URI", uri);
	}

	/** run the FileDownloader the cache service started and deliver its broadcasts */
	private void runDownloader() {
		// Takes the next intent from the queue of started services, so it must be called once for
		// each download the service started.
		Intent next = shadowOf(app).getNextStartedService();
		Robolectric.buildService(FileDownloader.class, next).create().get().onHandleIntent(next);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ServiceController<AudioCacheService> download(String uri) {
		// The start id rises with each command sent to the same controller: 1 here and 2 for the
		// next.
		ServiceController<AudioCacheService> service = Robolectric.buildService(AudioCacheService.class, action("DOWNLOAD", uri)).create().startCommand(0, 1);
		runDownloader();
		return service;
	}

	private long broadcasts(String action) {
		// Counts every broadcast with exactly this action sent since the test began.
		return shadowOf(app).getBroadcastIntents().stream().filter(i -> (PKG + action).equals(i.getAction())).count();
	}

	@Test
	public void downloadWritesTheTrackAndMarksItCached() throws Exception {
		String uri = url("track.mp3");
		AudioCacheService cache = download(uri).get();
		assertArrayEquals(TRACK, Files.readAllBytes(new File(cache.getPath(uri)).toPath()));
		assertTrue(cache.isCached(uri));
		assertEquals(CacheState.DOWNLOADED, cache.getStatus(uri));
		assertEquals(1, broadcasts("AudioCache.broadcast.DOWNLOADED"));
	}

	@Test
	public void deleteRemovesTheFileAndClearsTheFlag() {
		String uri = url("track.mp3");
		ServiceController<AudioCacheService> service = download(uri);
		File file = new File(service.get().getPath(uri));
		// DELETE needs no helper service, so idling the looper is enough to deliver its broadcast.
		service.withIntent(action("DELETE", uri)).startCommand(0, 2);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(file.exists());
		assertFalse(service.get().isCached(uri));
		assertEquals(1, broadcasts("AudioCache.broadcast.DELETED"));
	}

	@Test
	public void cacheSurvivesSaveAndLoad() {
		String uri = url("track.mp3");
		// SAVE_CACHE starts an AudioCacheSaver, which is fetched below as the next started
		// service.
		String path = download(uri).withIntent(action("SAVE_CACHE", null)).startCommand(0, 2).get().getPath(uri);
		Intent save = shadowOf(app).getNextStartedService();
		Robolectric.buildService(AudioCacheSaver.class, save).create().get().onHandleIntent(save);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, broadcasts("AudioCache.broadcast.SAVED"));

		AudioCacheService fresh = Robolectric.buildService(AudioCacheService.class, action("LOAD_CACHE", null)).create().startCommand(0, 1).get();
		// A new service instance knows nothing of the uri until the loader has run, so the later
		// checks prove the data came from the saved cache.
		assertFalse(fresh.isKnown(uri));
		Intent load = shadowOf(app).getNextStartedService();
		Robolectric.buildService(AudioCacheLoader.class, load).create().get().onHandleIntent(load);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(fresh.isCached(uri));
		assertEquals(path, fresh.getPath(uri));
		assertEquals(1, broadcasts("AudioCache.broadcast.LOADED"));
	}

	@Test
	public void notFoundAndHtmlPageEndInError() {
		String missing = url("missing.mp3");
		String page = url("page.mp3");
		ServiceController<AudioCacheService> service = download(missing);
		service.withIntent(action("DOWNLOAD", page)).startCommand(0, 2);
		runDownloader();
		// A 404 answer and a 200 answer with an HTML type both end in ERROR, with no cached flag
		// and no file at the path, and one ERROR broadcast each.
		for (String uri : new String[] { missing, page }) {
			assertEquals(CacheState.ERROR, service.get().getStatus(uri));
			assertFalse(service.get().isCached(uri));
			assertFalse(new File(service.get().getPath(uri)).exists());
		}
		assertEquals(2, broadcasts("AudioCache.broadcast.ERROR"));
	}
}
