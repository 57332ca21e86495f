/*
 * Drives AudioService directly through its start commands and checks the broadcasts it sends and
 * the state its getters return. setUp gives each of the two asset tracks a one-second fake length,
 * reaches the service through its binder and hands it a two-track playlist. Each test then calls
 * send(), which runs one command and idles the main looper, so the player's posted callbacks and
 * the broadcasts they cause happen before the assertions. Remote tracks are registered inside the
 * tests with a half-second preparation delay, so that their preparing phase can be caught.
 */
package com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	/**
	 * Prefix that every action, broadcast and extra name used here is built on.
	 */
	private static final String P = "com.Pelvitix.inc.Canto.de.Galinha.Ou.Frango.";
	private final Application app = RuntimeEnvironment.getApplication();
	private ServiceController<AudioService> controller;
	private AudioService service;
	/**
	 * Shadow of the most recently created MediaPlayer, set by the create listener, so a test can
	 * raise a player error by hand.
	 */
	private ShadowMediaPlayer lastPlayer;

	@Before
	public void setUp() throws Exception {
		// Asset descriptors are told apart by their offset in the resource apk.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		for (String track : new String[]{"track1.wav", "track2.wav"}) {
			try (AssetFileDescriptor fd = app.getAssets().openFd("Audio331022/" + track)) {
				// The key must be the same "asset@" plus start offset that the transform gives, or
				// the service's player finds no media info for the descriptor it opens;
				// MediaInfo(1000, 0) is a 1000 ms track with no preparation delay.
				ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("asset@" + fd.getStartOffset()),
						new ShadowMediaPlayer.MediaInfo(1000, 0));
			}
		}
		ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);
		// Bound as the screens bind it, then handed their playlist.
		Intent start = new Intent(P + "audio.action.START", null, app, AudioService.class);
		controller = Robolectric.buildService(AudioService.class, start).create();
		@SuppressWarnings("unchecked")
		ServiceBinder<AudioService> binder = (ServiceBinder<AudioService>) controller.get().onBind(start);
		service = binder.serviceReference.get();
		service.setPlaylist(playlist(new String[]{"track1.wav", "track2.wav"}, "asset"));
	}

	/**
	 * Titles and descriptions are fixed at two entries, so files must name exactly two tracks; the
	 * one type is used for both.
	 */
	private static Playlist playlist(String[] files, String type) {
		return new Playlist.PlaylistExpander("Audio331022/playlist_test", "test")
				.expand(files, new String[]{"One", "Two"}, new String[]{"", ""}, new String[]{type, type}).build();
	}

	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		// A negative index sends no track-index extra, for commands such as pause and stop that
		// act on the current track.
		if (index >= 0) {
			intent.putExtra(P + "extra.TRACK_INDEX", index);
		}
		// The idle that follows runs the callbacks and broadcasts that the command posted.
		controller.withIntent(intent).startCommand(0, 1);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The extras of the broadcasts sent so far with the action, then forgets all broadcasts. */
	private List<String> sent(String action, String extra) {
		List<String> values = new ArrayList<String>();
		// Reads without clearing; only states() clears, so a test must read any other broadcast
		// before it calls states().
		for (Intent intent : shadowOf(app).getBroadcastIntents()) {
			if ((P + action).equals(intent.getAction())) {
				values.add(intent.getStringExtra(P + extra));
			}
		}
		return values;
	}

	private List<String> states() {
		List<String> states = sent("broadcast.STATE_CHANGED", "extra.STATE");
		// Clearing after each read leaves the next states() call only the changes caused by later
		// commands.
		shadowOf(app).clearBroadcastIntents();
		return states;
	}

	@Test
	public void playsPausesResumesAndStopsAnAssetTrack() {
		send(service.getPlayAction(), 0);
		// Read before states(), which would drop this broadcast along with the state ones.
		assertEquals(List.of("One"), sent("broadcast.NOW_PLAYING_TEXT_CHANGED", "extra.NOW_PLAYING_TEXT"));
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(service.isPlaying() && service.hasTrack());
		// The 1000 ms registered for the asset in setUp.
		assertEquals(1000, service.getDuration());
		assertEquals("One", service.getNowPlayingText());

		send(service.getPauseAction(), -1);
		assertEquals(List.of("Paused"), states());
		assertTrue(service.isPaused());

		// Play on the paused track resumes it without preparing it again.
		send(service.getPlayAction(), 0);
		// A lone Playing, with no Preparing before it, shows the same player went on without being
		// prepared again.
		assertEquals(List.of("Playing"), states());

		send(service.getStopAction(), -1);
		assertEquals(List.of("Stopped"), states());
		assertTrue(service.isStopped());
		assertFalse(service.hasTrack());
		assertEquals("", service.getNowPlayingText());
	}

	@Test
	public void nextAndPreviousPlayTheNeighbourTracks() {
		send(service.getPlayAction(), 0);
		// Drops the states of the first play, so only those caused by Next are checked below.
		states();
		send(service.getNextAction(), -1);
		assertEquals(1, service.getPlaylist().getCurrentIndex());
		// Counted before states() clears the broadcasts: exactly one TRACK_CHANGED names index 1.
		assertEquals(1, shadowOf(app).getBroadcastIntents().stream().filter(i -> (P + "broadcast.TRACK_CHANGED")
				.equals(i.getAction()) && (i.getIntExtra(P + "extra.TRACK_INDEX", -1) == 1)).count());
		assertEquals(List.of("Preparing", "Playing"), states());
		assertEquals("Two", service.getNowPlayingText());

		send(service.getPrevAction(), -1);
		assertEquals(0, service.getPlaylist().getCurrentIndex());
		assertEquals("One", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}

	@Test
	public void aTrackEndMovesOnByTheRepeatMode() {
		// OFF: the last track's end stops the playlist.
		send(service.getPlayAction(), 1);
		states();
		// Index 1 is the last of the two tracks; moving the looper on by the track's 1000 ms lets
		// the shadow player reach its end and report completion.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(List.of("Stopped"), states());
		// -1 means there is no current track once the playlist has run out.
		assertEquals(-1, service.getPlaylist().getCurrentIndex());

		// ALL_TRACKS: it wraps to the first track.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 1);
		states();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(List.of("Preparing", "Playing"), states());
		assertEquals("One", service.getNowPlayingText());

		// ONE_TRACK: the same track plays again.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		// No new play command: track 0, started by the wrap above, is still playing, so its end
		// after another 1000 ms plays it again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(List.of("Preparing", "Playing"), states());
		assertEquals(0, service.getPlaylist().getCurrentIndex());
	}

	@Test
	public void aPauseWhilePreparingHoldsTheTrackUntilPlay() {
		String url = "http://127.0.0.1/one.mp3";
		// 500 ms preparation delay, so the pause sent below arrives while the player is still
		// preparing.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 500));
		service.setPlaylist(playlist(new String[]{url, url}, "url"));
		send(service.getPlayAction(), 0);
		send(service.getPauseAction(), -1);
		// Lets the preparation finish; the state then goes to Paused rather than Playing, and the
		// track is kept.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(List.of("Preparing", "Paused"), states());
		assertTrue(service.isPaused() && service.hasTrack());

		send(service.getPlayAction(), 0);
		assertEquals(List.of("Playing"), states());
	}

	@Test
	public void aTrackThatCannotBePreparedEndsInError() {
		// An asset that isn't there.
		service.setPlaylist(playlist(new String[]{"missing.wav", "track2.wav"}, "asset"));
		// Opening the missing asset fails before any Preparing state, so only an error and Stopped
		// follow.
		send(service.getPlayAction(), 0);
		assertEquals(List.of("Unable to play One"), sent("broadcast.ERROR", "extra.ERROR_MESSAGE"));
		assertEquals(List.of("Stopped"), states());

		// A remote track whose player reports an error while preparing.
		String url = "http://127.0.0.1/one.mp3";
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(1000, 500));
		service.setPlaylist(playlist(new String[]{url, url}, "url"));
		send(service.getPlayAction(), 0);
		// The 500 ms delay keeps the player preparing, so the error below arrives in the middle of
		// preparation.
		assertEquals(List.of("Preparing"), states());
		assertTrue(service.isStreaming());
		// Raised on the shadow of the player that the service created for this track.
		lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		// The same message as for the missing asset: "Unable to play" and then the track's title.
		assertEquals(List.of("Unable to play One"), sent("broadcast.ERROR", "extra.ERROR_MESSAGE"));
		assertEquals(List.of("Stopped"), states());
	}
}
