/*
 * Tests the status-page lookup Downloader and the tag readers RemoteInfoTask and AssetInfoTask
 * against a local HTTP server and Robolectric's metadata retriever shadow. AsyncTask background
 * work is routed to one single-thread executor, so finish() can wait for it by queueing an empty
 * task behind it, then idle the main looper to deliver the callbacks. The server answers /7.html
 * with whatever page and status the test has set, and gate can hold the reply so that a lookup is
 * still in flight when it is cancelled. Both listeners append to the same results list in callback
 * order, so each test compares the whole sequence.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoLookupTest {
	/**
	 * A single thread runs the tasks one at a time in submit order, which both finish() and the
	 * result indices depend on.
	 */
	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final List<Object> results = new ArrayList<>();
	private HttpServer server;
	/**
	 * page, status and gate are volatile because the server's handler thread reads them.
	 */
	private volatile String page;
	private volatile int status = 200;
	/**
	 * Count 0 makes await return at once; the cancel test swaps in a gate with count 1 to hold the
	 * response.
	 */
	private volatile CountDownLatch gate = new CountDownLatch(0);
	/**
	 * Counted down when the request arrives, so the cancel test knows the lookup has reached the
	 * server.
	 */
	private final CountDownLatch asked = new CountDownLatch(1);

	private final Downloader.ResultListener streamListener = new Downloader.ResultListener() {
		@Override public void onResult(TrackMetadata m) { results.add(m); }
		@Override public void onError(String html, int code) { results.add(html + " " + code); }
	};

	private final TrackInfoListener tagListener = info -> results.add(info);

	@Before
	public void setUp() throws Exception {
		// Paused AsyncTasks run their background work on this executor and post results to the
		// main looper, which holds them until it is idled.
		ShadowPausedAsyncTask.overrideExecutor(executor);
		// Port 0 picks a free port, which streamUrl reads back; backlog 0 uses the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// The context is only /7.html, not the stream URL's path, so the lookups pass only if they
		// request that path on the stream's host and port.
		server.createContext("/7.html", exchange -> {
			asked.countDown();
			try {
				// The wait is capped at 10 seconds so a gate that never opens cannot stall the
				// handler forever; whether it timed out is ignored.
				gate.await(10, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
	}

	@After
	public void tearDown() {
		// stop(0) closes at once, without waiting for exchanges still open.
		server.stop(0);
		executor.shutdownNow();
	}

	private String streamUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
	}

	/** Waits for the background work run so far, then runs what it posted to the main thread. */
	private void finish() throws Exception {
		// The empty task can only finish after every task queued before it; a 10-second timeout
		// throws and fails the test.
		executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void statusPageGivesNumbersAndSongTitle() throws Exception {
		// The six leading comma fields map in order to current 3, status 1, peak 10, max 100,
		// unique 5 and bitrate 128. Everything after the sixth comma, including its own comma,
		// becomes the title "Artist - Song, Live".
		page = "<html><meta http-equiv=\"Pragma\" content=\"no-cache\"></head><body>3,1,10,100,5,128,Artist - Song, Live</body></html>";
		new Downloader(streamListener).execute(new String[]{streamUrl()});
		finish();
		assertEquals(1, results.size());
		TrackMetadata m = (TrackMetadata) results.get(0);
		assertEquals(3, m.currentListeners);
		assertEquals(1, m.status);
		assertEquals(10, m.peakListeners);
		assertEquals(100, m.maxListeners);
		assertEquals(5, m.uniqueListeners);
		assertEquals(128, m.bitrate);
		assertEquals("Artist - Song, Live", m.getSongTitle());
	}

	/** An unusable page is reported with the stream url and its code, then as empty metadata. */
	@Test
	public void otherPageAndHttpErrorGiveErrorCodes() throws Exception {
		// Only three fields gives code -3; the second run serves the same page with status 404,
		// which gives -1, and each error is followed by TrackMetadata.empty().
		page = "<html><body>1,1,Not a status line</body></html>";
		new Downloader(streamListener).execute(new String[]{streamUrl()});
		finish();
		// Safe to change only here, because finish() has already waited for the first request.
		status = 404;
		new Downloader(streamListener).execute(new String[]{streamUrl()});
		finish();
		assertEquals(List.of(streamUrl() + " -3", TrackMetadata.empty(), streamUrl() + " -1", TrackMetadata.empty()),
				results);
	}

	@Test
	public void cancelledLookupDeliversNothing() throws Exception {
		page = "3,1,10,100,5,128,Song";
		gate = new CountDownLatch(1);
		Downloader task = new Downloader(streamListener);
		task.execute(new String[]{streamUrl()});
		// Waiting until the request is being served makes the cancel land while the task is
		// blocked reading the response, not before it starts.
		asked.await(10, TimeUnit.SECONDS);
		task.cancel(true);
		// Opening the gate lets the handler reply and free the server thread instead of waiting
		// out its 10 seconds.
		gate.countDown();
		finish();
		assertEquals(List.of(), results);
	}

	/** Tags of a file path and of an asset descriptor; null for a source that can't be read. */
	@Test
	public void tagsGiveArtistAlbumAndYear() throws Exception {
		// The bytes are never parsed: the shadow returns the metadata registered for the matching
		// DataSource key.
		File file = File.createTempFile("track", ".mp3");
		Files.write(file.toPath(), new byte[]{1, 2, 3, 4});
		DataSource path = DataSource.toDataSource(file.getPath());
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ARTIST, "Artist");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_ALBUM, "Album");
		ShadowMediaMetadataRetriever.addMetadata(path, METADATA_KEY_YEAR, "1999");
		new RemoteInfoTask(tagListener).execute(new String[]{file.getPath()});

		AssetFileDescriptor fd = new AssetFileDescriptor(
				ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
		// The key uses the descriptor's file descriptor, offset 0 and full length, which must
		// match what AssetInfoTask passes.
		DataSource asset = DataSource.toDataSource(fd.getFileDescriptor(), 0, file.length());
		ShadowMediaMetadataRetriever.addMetadata(asset, METADATA_KEY_ARTIST, "Asset artist");
		new AssetInfoTask(tagListener).execute(new AssetFileDescriptor[]{fd});

		// Makes setting that path as data source throw, which the last assertion expects as a null
		// result.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/no/such.mp3"),
				new IllegalArgumentException());
		new RemoteInfoTask(tagListener).execute(new String[]{"/no/such.mp3"});
		// One finish covers all three tasks, because the single thread runs them in execute order;
		// so results 0, 1 and 2 match path, asset and missing file.
		finish();

		TrackInfo info = (TrackInfo) results.get(0);
		assertEquals("Artist", info.artist);
		assertEquals("Album", info.album);
		assertEquals("1999", info.year);
		assertEquals("Asset artist", ((TrackInfo) results.get(1)).artist);
		assertNull(results.get(2));
		assertEquals(3, results.size());
	}
}
